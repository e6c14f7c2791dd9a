/*
 * Gives callers read-only access to recommendation data by passing through the repository's
 * StateFlows and its lookup by id, with nothing cached or changed here. shared() resolves the
 * handler from Koin's global container, so it must be registered there before that call.
 */
package com.seldaro.commerce.feature.recommendation.handler

import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class RecommendationHandler {

    companion object {
        /** Resolve the shared RecommendationHandler instance from Koin. */
        fun shared(): RecommendationHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Resolved once at construction; every getter below reads through this one reference.
     */
    private val repository = RecommendationRepository.shared()

    fun getProductRecommendations(): StateFlow<List<ProductRecommendation>> =
        repository.productRecommendations

    fun getTrending(): StateFlow<List<ProductRecommendation>> =
        repository.trending

    fun getConfigs(): StateFlow<List<RecommendationConfig>> =
        repository.configs

    fun findRecommendationById(id: String): ProductRecommendation? =
        repository.findRecommendationById(id)
}
