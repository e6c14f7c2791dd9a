package com.seldaro.ai.common

/**
 * AI feature switches; each is a getter fixed in code, never settable at runtime.
 */
object AiFeatureFlags {
    /** Dynamic model catalog flag; currently always off. */
    val dynamicModelCatalog: Boolean
        get() = false
}
