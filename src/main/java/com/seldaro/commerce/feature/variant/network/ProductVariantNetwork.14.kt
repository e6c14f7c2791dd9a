package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient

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

/**
 * Production [IProductVariantNetwork] implementation: posts the delete
 * request to `/api/inventory/variantGroup/` and returns the decoded
 * [DeleteVariantGroupResponse].
 *
 * Uses [AppJson] for decoding and the shared core log bridge. The POST
 * emits an `Idempotency-Key` header and is not retried.
 */
class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    override suspend fun deleteGroupAsync(
        request: DeleteVariantGroupRequest,
    ): Result<DeleteVariantGroupResponse> = makePostRequest<DeleteVariantGroupRequest, DeleteVariantGroupResponse>(
        endpoint = "/api/inventory/variantGroup/",
        body = request,
        requestId = "DELETE_VARIANT_GROUP",
    )

    // MARK: - Private

    private suspend inline fun <reified Req : Any, reified Res : Any> makePostRequest(
        endpoint: String,
        body: Req,
        requestId: String,
    ): Result<Res> {
        // These are fixed, so logs say deleteGroup whatever endpoint is passed.
        val tag = "ProductVariantNetwork"
        val op = "deleteGroup"
        // One key per call, created before the try. The POST is not retried, so each call to
        // deleteGroupAsync sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(endpoint, requestId)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            // The capped body read reports its own failure, which is passed through unchanged.
            val raw = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so an empty error body still maps by its
            // HTTP status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // A blank 2xx body gets its own error code instead of surfacing as a decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<Res>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /** Process-shared instance via the DI container. */
        fun shared(): ProductVariantNetwork = SeldaroKoin.get()
    }
}
