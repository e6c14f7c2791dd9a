/*
 * Declares the network contract for reading and changing ratings. Each operation pairs a typed
 * request with a callback that receives the matching response type, instead of returning a value
 * or suspending.
 */
package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.CreateRatingResponse
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingResponse
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryResponse
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingResponse
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingResponse

interface IRatingNetwork {
    /**
     * Results arrive only through onResult, and the interface does not state which thread runs it
     * or whether it runs exactly once, so callers should not rely on either.
     */
    fun getSummary(request: GetRatingSummaryRequest, onResult: (GetRatingSummaryResponse) -> Unit)
    fun retrieve(request: RetrieveRatingRequest, onResult: (RetrieveRatingResponse) -> Unit)
    fun create(request: CreateRatingRequest, onResult: (CreateRatingResponse) -> Unit)
    fun update(request: UpdateRatingRequest, onResult: (UpdateRatingResponse) -> Unit)
    fun delete(request: DeleteRatingRequest, onResult: (DeleteRatingResponse) -> Unit)
}
