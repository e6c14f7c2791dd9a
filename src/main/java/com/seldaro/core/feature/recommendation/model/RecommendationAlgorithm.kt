/*
 * Serializable set of recommendation strategies, each carrying a value string identical to its
 * constant name.
 */
package com.seldaro.core.feature.recommendation.model

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationAlgorithm(val value: String) {
    FREQUENTLY_BOUGHT_TOGETHER("FREQUENTLY_BOUGHT_TOGETHER"),
    SIMILAR_PRODUCTS("SIMILAR_PRODUCTS"),
    TRENDING("TRENDING"),
    PERSONALIZED("PERSONALIZED"),
    RECENTLY_VIEWED("RECENTLY_VIEWED");
}
