/*
 * Declares the callback-based network operations for recommendations: three create, retrieve or
 * update a recommendation config, and three fetch recommendations for a product, for a user or for
 * trending items. Each call takes a request object and reports through onResult instead of
 * returning a value. The response parameter is nullable in every callback, so callers must handle
 * a null result.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigResponse

interface IRecommendationNetwork {
    fun createConfig(
        request: CreateRecommendationConfigRequest,
        onResult: (CreateRecommendationConfigResponse?) -> Unit
    )

    fun retrieveConfig(
        request: RetrieveRecommendationConfigRequest,
        onResult: (RetrieveRecommendationConfigResponse?) -> Unit
    )

    fun updateConfig(
        request: UpdateRecommendationConfigRequest,
        onResult: (UpdateRecommendationConfigResponse?) -> Unit
    )

    /**
     * The product, user and trending lookups all deliver GetRecommendationsResponse, so one result
     * handler can serve any of them.
     */
    fun getForProduct(
        request: GetRecommendationsForProductRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    )

    fun getForUser(
        request: GetRecommendationsForUserRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    )

    fun getTrending(
        request: GetTrendingRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    )
}
