package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

public class ProductVariantNetwork : IProductVariantNetwork {

    private val json = AppJson.json

    companion object {
        // Shared instance resolved from the root Koin scope.
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun deleteVariantAsync(request: DeleteProductVariantRequest): Result<DeleteProductVariantResponse> {
        // A new key is generated on every call, so calling this method twice sends two distinct
        // keys and the server cannot treat them as one delete.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val op = "deleteVariant"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
            val response = client.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read is returned as-is.
            val body = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body is reported as a server error that keeps the
            // status, not as a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    )
                )
            }
            try {
                val typedResponse = json.decodeFromString(DeleteProductVariantResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(typedResponse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx response that does not match DeleteProductVariantResponse becomes a
                // "decode_error" server failure that carries the HTTP status.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This branch must stay ahead of the IOException branch, since Ktor's timeout
            // exception is an IOException subtype.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Any other Throwable becomes a "network_error" failure, so only cancellation escapes
            // this method.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }
}
