/*
 * Distinguishes full, incremental and webhook sync jobs, serialized by constant name.
 */
package com.seldaro.core.feature.integration.model

import kotlinx.serialization.Serializable

/**
 * Sync job types
 */
@Serializable
enum class SyncJobType {
    FULL,
    INCREMENTAL,
    WEBHOOK
}
