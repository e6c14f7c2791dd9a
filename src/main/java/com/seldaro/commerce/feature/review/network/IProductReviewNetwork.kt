/*
 * Declares a callback-style contract for review network calls, pairing every request type with its
 * own response type. No method returns a value; each hands its result to onResult, so callers
 * continue their work inside the callback. Whether that callback runs on the calling thread or
 * later depends on the implementation.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.CreateProductReviewResponse
import com.seldaro.core.feature.review.network.DeleteProductReviewRequest
import com.seldaro.core.feature.review.network.DeleteProductReviewResponse
import com.seldaro.core.feature.review.network.GetReviewSummaryRequest
import com.seldaro.core.feature.review.network.GetReviewSummaryResponse
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewResponse
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsResponse
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewResponse
import com.seldaro.core.feature.review.network.VoteHelpfulRequest
import com.seldaro.core.feature.review.network.VoteHelpfulResponse

interface IProductReviewNetwork {

    /**
     * The fetched reviews reach the caller only through onResult, since the method itself returns
     * Unit.
     */
    fun retrieve(
        request: RetrieveProductReviewsRequest,
        onResult: (RetrieveProductReviewsResponse) -> Unit
    )

    fun create(
        request: CreateProductReviewRequest,
        onResult: (CreateProductReviewResponse) -> Unit
    )

    fun update(
        request: UpdateProductReviewRequest,
        onResult: (UpdateProductReviewResponse) -> Unit
    )

    fun delete(
        request: DeleteProductReviewRequest,
        onResult: (DeleteProductReviewResponse) -> Unit
    )

    fun moderate(
        request: ModerateProductReviewRequest,
        onResult: (ModerateProductReviewResponse) -> Unit
    )

    fun voteHelpful(
        request: VoteHelpfulRequest,
        onResult: (VoteHelpfulResponse) -> Unit
    )

    /**
     * Has its own request and response pair, separate from retrieve, so a summary can be fetched
     * without loading the review list.
     */
    fun getSummary(
        request: GetReviewSummaryRequest,
        onResult: (GetReviewSummaryResponse) -> Unit
    )
}
