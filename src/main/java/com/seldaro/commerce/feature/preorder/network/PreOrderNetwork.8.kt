package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {
    companion object {
        fun shared(): PreOrderNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrievePreOrderAsync(
        request: RetrievePreOrderRequest,
    ): Result<PreOrderResponse> {
        val fnName = "retrievePreOrder"
        val logTag = "PreOrderNetwork"
        // The key is created once per call, so every invocation of this function sends a new
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()

        return try {
            val client = getSeldaroClient()
            val restApiEndPointFor = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/retrieve"
            )
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(restApiEndPointFor)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read with a size cap; a read failure is returned as-is.
            val body = readCappedResponseBody(response, logTag, fnName)
                .getOrElse { return Result.failure(it) }

            // The status is checked only after the body is read, so the error body can be mapped
            // into the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$fnName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with a blank body fails as "empty_response" rather than being passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$fnName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            try {
                val decoded = decoder.decodeFromString(PreOrderResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$fnName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A body that fails to decode after a 2xx becomes a Server error that keeps the
                // status code, not a Network error.
                SeldaroLogger.e(logTag, "$fnName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, fnName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$fnName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$fnName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$fnName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
