/*
 * Declares the feature-flag operations in callback and suspend form, the contract that
 * FeatureFlagNetwork implements. There, a callback receives null for any failure, while an *Async
 * method returns a failed Result carrying an ApiError, so only the suspend form tells failures
 * apart.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagResponse

/**
 * Internal to this module; the callback and suspend forms of each operation share one request type
 * and one response type.
 */
internal interface IFeatureFlagNetwork {
    fun create(request: CreateFeatureFlagRequest, onResult: (CreateFeatureFlagResponse?) -> Unit)
    fun update(request: UpdateFeatureFlagRequest, onResult: (UpdateFeatureFlagResponse?) -> Unit)
    fun retrieve(request: RetrieveFeatureFlagRequest, onResult: (RetrieveFeatureFlagResponse?) -> Unit)
    fun evaluate(request: EvaluateFeatureFlagRequest, onResult: (EvaluateFeatureFlagResponse?) -> Unit)

    /**
     * The suspend forms return Result instead of taking a callback, so a caller awaits them inside
     * its own coroutine.
     */
    suspend fun createAsync(request: CreateFeatureFlagRequest): Result<CreateFeatureFlagResponse>

    suspend fun updateAsync(request: UpdateFeatureFlagRequest): Result<UpdateFeatureFlagResponse>

    suspend fun retrieveAsync(request: RetrieveFeatureFlagRequest): Result<RetrieveFeatureFlagResponse>

    suspend fun evaluateAsync(request: EvaluateFeatureFlagRequest): Result<EvaluateFeatureFlagResponse>
}
