package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsResponse
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Both calls report every failure, including bad status, empty body and decode errors, as
 * onResult(null) rather than throwing. Only cancellation propagates.
 */
class ProductReviewNetwork {

    /**
     * The default Json instance rejects unknown keys, so an extra field in a response fails
     * decoding and yields null.
     */
    val json: Json = Json

    suspend fun retrieve(
        request: RetrieveProductReviewsRequest?,
        onResult: (RetrieveProductReviewsResponse?) -> Unit
    ) {
        val endpoint = (SeldaroConfig.shared().getRestApiEndPointFor("/api/review/",
            "RETRIEVE_REVIEWS")
)
        try {
            // A new key is made on every call, so calling again sends a different key rather than
            // repeating this one.
            val key = IdempotencyKey.fresh()

            val client = seldaroClient
            val statement = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val response: HttpResponse = statement.execute()
            val text = response.bodyAsText()
            // An empty body returns null before the status is checked, so a failing status with no
            // body is logged as a missing payload, not by its code.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductReviewNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductReviewNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductReviewNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A JSON null body decodes to null because the target type is nullable.
            val decoded = json.decodeFromString<RetrieveProductReviewsResponse?>(text)
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductReviewNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    suspend fun update(
        request: UpdateProductReviewRequest?,
        onResult: (UpdateProductReviewResponse?) -> Unit
    ) {
        val endpoint = (SeldaroConfig.shared().getRestApiEndPointFor("/api/review/",
            "UPDATE_REVIEW")
)
        try {
            val key = IdempotencyKey.fresh()

            val client = seldaroClient
            val statement = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val response: HttpResponse = statement.execute()
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductReviewNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductReviewNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductReviewNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val decoded = json.decodeFromString<UpdateProductReviewResponse?>(text)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductReviewNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }
}
