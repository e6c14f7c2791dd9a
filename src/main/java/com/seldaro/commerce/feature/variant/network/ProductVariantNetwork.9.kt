package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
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

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Production Ktor implementation of [IProductVariantNetwork].
 *
 * Flow:
 * - `updateVariantAsync(...)`: POST
 *   `/api/inventory/variant/` with a fresh idempotency key, decode
 *   `UpdateProductVariantResponse` or map a typed [ApiError].
 *
 * The body is read via the shared capped [readCappedResponseBody]; on non-2xx responses it is decoded into
 * an [ApiError] via [apiErrorForErrorBody].
 */
class ProductVariantNetwork : IProductVariantNetwork {

    /** Shared JSON configuration used for wire decoding. */
    val json: Json = AppJson.json

    // MARK: - Update variant

    override suspend fun updateVariantAsync(
        request: UpdateProductVariantRequest,
    ): Result<UpdateProductVariantResponse> {
        // ONE idempotency key per logical request, minted eagerly and held for the whole call.
        val idempotencyKey = IdempotencyKey.fresh()

        // The order of the catches matters: cancellation is rethrown first, more specific types
        // come before their supertypes, and the Throwable catch-all must stay last.
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is captured once and reused in every error built below, including
            // decode failures on 2xx responses.
            val code = response.status.value

            // Capped read BEFORE the success check, so the diagnostic error path is
            // bounded too.
            val rawBody = readCappedResponseBody(response, logTag, "updateVariant")
                .getOrElse { return Result.failure(it) }

            // For non-2xx statuses the capped body is classified by apiErrorForErrorBody together
            // with the status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "updateVariant: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            // A success status with a blank body, such as 204, fails as empty_response and keeps
            // the status code rather than being decoded.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "updateVariant: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code),
                )
            }

            // Decoding gets its own try so a malformed 2xx body is reported as decode_error with
            // the status code, rather than falling through to the outer catch-all as
            // network_error.
            try {
                val decoded = json.decodeFromString(UpdateProductVariantResponse.serializer(), rawBody)
                SeldaroLogger.d(logTag, "updateVariant: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Never swallow structured-concurrency cancellation.
                throw ce
            } catch (decodingError: Exception) {
                SeldaroLogger.e(
                    logTag,
                    "updateVariant: 2xx body failed to decode: ${decodingError.message}",
                    decodingError,
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodingError.message}",
                        code,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Cooperative cancellation must propagate, not be reported as an ApiError.
            throw ce
        } catch (responseException: ResponseException) {
            // Ktor raised on a 4xx/5xx. Read the body, then classify.
            return Result.failure(apiErrorForResponseException(responseException, logTag, "updateVariant"))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "updateVariant timed out: ${timeout.message}", timeout)
            // If the timeout carries no message, a fixed fallback text is used so the error
            // message is never null.
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "updateVariant I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "updateVariant failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        private const val logTag = "ProductVariantNetwork"

        /**
         * This resolves the instance from the global Koin container, so a ProductVariantNetwork
         * definition must be registered before it is called.
         */
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get<ProductVariantNetwork>()
    }
}
