/*
 * Two-value hardware tier that each ModelCatalogEntry records in its tier field.
 */
package com.seldaro.ai.ai

enum class ModelHardwareTier {
    CpuOnly,
    GpuRecommended,
}
