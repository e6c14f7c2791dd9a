/*
 * Lists four serializable recommendation kinds, each holding a string value equal to its constant
 * name.
 */
package com.seldaro.core.feature.recommendation.model

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationType(val value: String) {
    UPSELL("UPSELL"),
    CROSS_SELL("CROSS_SELL"),
    SIMILAR("SIMILAR"),
    TRENDING("TRENDING");
}
