/*
 * Declares the four origins a translation can be tagged with.
 */
package com.seldaro.core.feature.localization.model

enum class TranslationProvenance {
    SEED,
    MACHINE,
    HUMAN,
    TENANT,
}
