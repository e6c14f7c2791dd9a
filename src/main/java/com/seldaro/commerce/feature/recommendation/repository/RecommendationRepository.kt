/*
 * Holds the latest recommendation data as three independent StateFlows: product recommendations,
 * trending items and configs. Code in the same module writes through the internal suspend
 * emitters, and other code reads the read-only views or looks up one recommendation by id.
 */
package com.seldaro.commerce.feature.recommendation.repository

import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class RecommendationRepository {

    /**
     * Writes go through the private MutableStateFlow, while callers only get the read-only
     * StateFlow below.
     */
    private val _productRecommendationsState = MutableStateFlow<List<ProductRecommendation>>(emptyList())
    val productRecommendations: StateFlow<List<ProductRecommendation>> = _productRecommendationsState

    private val _trendingState = MutableStateFlow<List<ProductRecommendation>>(emptyList())
    val trending: StateFlow<List<ProductRecommendation>> = _trendingState

    private val _configsState = MutableStateFlow<List<RecommendationConfig>>(emptyList())
    val configs: StateFlow<List<RecommendationConfig>> = _configsState

    companion object {
        /**
         * Returns whatever instance Koin resolves for this type, so sharing depends on how it is
         * registered.
         */
        fun shared(): RecommendationRepository = KoinPlatform.getKoin().get()
    }

    /**
     * StateFlow compares by equality, so emitting a list equal to the current one does not notify
     * collectors.
     */
    internal suspend fun emitProductRecommendations(value: List<ProductRecommendation>) {
        _productRecommendationsState.emit(value)
    }

    internal suspend fun emitTrending(value: List<ProductRecommendation>) {
        _trendingState.emit(value)
    }

    internal suspend fun emitConfigs(value: List<RecommendationConfig>) {
        _configsState.emit(value)
    }

    fun findRecommendationById(id: String): ProductRecommendation? {
        // An empty id returns null without scanning the list.
        if (id.isEmpty()) return null
        // Searches only the current product list, not trending, and returns the first match if ids
        // repeat.
        return _productRecommendationsState.value.firstOrNull { it.id == id }
    }

    /**
     * Sets each value directly, so clearing needs no coroutine.
     */
    fun clear() {
        _productRecommendationsState.value = emptyList()
        _trendingState.value = emptyList()
        _configsState.value = emptyList()
    }
}
