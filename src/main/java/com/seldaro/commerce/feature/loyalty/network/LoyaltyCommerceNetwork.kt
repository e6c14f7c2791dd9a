package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Each method calls onResult exactly once, except when building the endpoint fails or the
 * coroutine is cancelled.
 */
class LoyaltyCommerceNetwork {

    /**
     * POST /api/loyalty/earn
     * Sends a fresh Idempotency-Key with every request.
     */
    suspend fun earnPoints(
        request: EarnPointsRequest,
        onResult: (LoyaltyTransactionResponse?) -> Unit
    ) {
        // This is built outside the try, so a failure here reaches the caller and onResult is not
        // called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/earn")
        try {
            // A new key is made on each call, so calling earnPoints again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()

            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val response_data_str = response.bodyAsText()
            // A blank body is checked before the status, so a blank error response is logged here
            // rather than as an HTTP failure.
            if (response_data_str.isBlank()) {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("LoyaltyCommerceNetwork", "earnPoints: success")
            if (response.status.isSuccess()) {
                // The nullable type lets a JSON null body decode to null. A decoding error is
                // caught below and also yields null.
                onResult(json.decodeFromString<LoyaltyTransactionResponse?>(response_data_str))
            } else {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the Throwable catch, so a cancelled coroutine stops
            // instead of being reported as a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * POST /api/loyalty/enroll
     * Sends a fresh Idempotency-Key with every request.
     */
    suspend fun enrollCustomer(
        request: EnrollCustomerRequest,
        onResult: (LoyaltyAccountResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/enroll")
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val response_data_str = response.bodyAsText()
            if (response_data_str.isBlank()) {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("LoyaltyCommerceNetwork", "enrollCustomer: success")
            if (response.status.isSuccess()) {
                onResult(json.decodeFromString<LoyaltyAccountResponse?>(response_data_str))
            } else {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Same rule as in earnPoints: cancellation must propagate.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }
}
