package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Sends variant group updates to the server and maps every outcome to a Result.
class ProductVariantNetwork : IProductVariantNetwork {

    private val json = AppJson.json

    companion object {
        /**
         * Fails unless ProductVariantNetwork is registered in Koin.
         */
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get<ProductVariantNetwork>()
    }

    override suspend fun updateGroupAsync(
        request: UpdateVariantGroupRequest,
    ): Result<UpdateVariantGroupResponse> {
        // Fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val op = "updateGroup"

        try {
            val client = getSeldaroClient()
            val urlEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variantGroup/",
                "UPDATE_VARIANT_GROUP"
            )
            val response = client.post(urlEndpoint) {
                contentType(ContentType.Application.Json)
                // A retry that calls this method again sends a new key, so the server cannot link
                // it to the earlier attempt.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns that failure as is.
            val body = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A 2xx with a blank body is a failure and keeps its status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = status)
                )
            }

            return try {
                val decoded = json.decodeFromString(UpdateVariantGroupResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation keeps propagating instead of being reported
                // as a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = status)
                )
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the broader catches below, or a cancelled call would come back as
            // a Network failure.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch so a timeout maps to ApiError.Timeout rather
            // than Network.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Anything not matched above is reported as a network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}
