/*
 * Pairs one source product id with a list of recommended products, tagged with a recommendation
 * type and algorithm, and optionally tied to a user id.
 */
package com.seldaro.core.feature.recommendation.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits fields.
 */
@Serializable
data class ProductRecommendation(
    val businessId: String = "",
    val sourceProductId: String = "",
    val recommendedProducts: List<RecommendedProduct> = emptyList(),
    val type: RecommendationType = RecommendationType.SIMILAR,
    val algorithm: RecommendationAlgorithm = RecommendationAlgorithm.SIMILAR_PRODUCTS,
    val userId: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * Requires type and algorithm explicitly instead of using the SIMILAR defaults; isDeleted
         * is not a parameter, so it always starts at 0.
         */
        fun create(
            businessId: String,
            sourceProductId: String,
            recommendedProducts: List<RecommendedProduct>,
            type: RecommendationType,
            algorithm: RecommendationAlgorithm,
            userId: String = ""
        ): ProductRecommendation {
            return ProductRecommendation(
                businessId = businessId,
                sourceProductId = sourceProductId,
                recommendedProducts = recommendedProducts,
                type = type,
                algorithm = algorithm,
                userId = userId
            )
        }
    }
}
