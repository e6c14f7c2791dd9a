package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        fun shared(): PurchaseOrderNetwork =
            SeldaroKoin.get<PurchaseOrderNetwork>()
    }

    override suspend fun retrieveAsync(
        request: RetrievePurchaseOrderRequest
    ): Result<RetrievePurchaseOrderResponse> {
        // Each call makes a new key, so two calls for the same request never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val callTag = "PurchaseOrderNetwork"
        val callName = "retrieve"
        try {
            val response: HttpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "get")
            ) {
                // POST even for a "get" endpoint, because the request travels as a JSON body.
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked so that error responses can feed
            // apiErrorForErrorBody. A failed or over-cap read is returned as-is, whatever the
            // status.
            val bodyOrError = readCappedResponseBody(response, callTag, callName)
            bodyOrError.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyOrError.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(callTag, "$callName: HTTP error ($statusCode)")
                return Result.failure<RetrievePurchaseOrderResponse>(
                    apiErrorForErrorBody(statusCode, bodyText)
                )
            }
            // A 2xx with an empty or whitespace-only body becomes empty_response instead of a
            // decode attempt.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(callTag, "$callName: blank response body")
                return Result.failure<RetrievePurchaseOrderResponse>(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatusCode = statusCode)
                )
            }
            return try {
                val response2 = decoder.decodeFromString(RetrievePurchaseOrderResponse.serializer(), bodyText)
                SeldaroLogger.d(callTag, "$callName: success")
                Result.success<RetrievePurchaseOrderResponse>(response2)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that fails to decode is reported as a Server error that keeps the
                // real status code.
                SeldaroLogger.e(callTag, "$callName: 2xx body failed to decode: ${e.message}", e)
                Result.failure<RetrievePurchaseOrderResponse>(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatusCode = statusCode)
                )
            }
        } // ──────────────────────────────────────────────────
        // Typed-error boundary.
        //
        // Every catch maps to the typed ApiError hierarchy and
        // returns Result.failure so no raw throwable ever reaches
        // the caller.
        //
        // CancellationException is ALWAYS re-thrown before any
        // other handler so cancellation is never swallowed and
        // converted into a Result.failure.
        // ──────────────────────────────────────────────────
        catch (e: CancellationException) {
            throw e
        }
        catch (e: ResponseException) {
            // The shared helper gets the tag and name and builds the error, so nothing is logged
            // here.
            return Result.failure<RetrievePurchaseOrderResponse>(
                apiErrorForResponseException(e, callTag, callName)
            )
        }
        catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException catch. Ktor's timeout exception is an
            // IOException, so the order decides whether a timeout is reported as Timeout.
            SeldaroLogger.e(callTag, "$callName timed out: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        }
        catch (e: IOException) {
            SeldaroLogger.e(callTag, "$callName I/O error: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        }
        catch (e: Throwable) {
            SeldaroLogger.e(callTag, "$callName failed: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

}
