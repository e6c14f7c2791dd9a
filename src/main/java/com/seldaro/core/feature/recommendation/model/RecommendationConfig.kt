/*
 * Describes one business's recommendation settings as a serializable data class where every field
 * has a default: an empty business id, the similar-products algorithm, ten items and active. The
 * companion factory builds a config from a business id and algorithm.
 */
package com.seldaro.core.feature.recommendation.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Recommendation Config entity.
 *
 * Represents recommendation configuration for a business.
 */
@Serializable
data class RecommendationConfig(
    val businessId: String = "",
    val algorithm: RecommendationAlgorithm = RecommendationAlgorithm.SIMILAR_PRODUCTS,
    val maxItems: Int = 10,
    val isActive: Boolean = true,
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        fun create(
            businessId: String,
            algorithm: RecommendationAlgorithm,
            maxItems: Int = 10,
            isActive: Boolean = true
        ): RecommendationConfig {
            // isDeleted is not passed here, so every config built by create keeps its default of
            // 0.
            return RecommendationConfig(
                businessId = businessId,
                algorithm = algorithm,
                maxItems = maxItems,
                isActive = isActive
            )
        }
    }
}
