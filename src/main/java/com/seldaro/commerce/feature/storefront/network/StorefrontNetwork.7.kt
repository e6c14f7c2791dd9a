package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Shared storefront REST client built on the core Ktor + kotlinx.serialization stack.
 * Static [shared] accessor resolves the instance from the Koin root scope.
 *
 * General flow for each method:
 *   1. Build the URL from a relative path (e.g. "categories") via [url].
 *   2. Send a GET via the default [seldaroClient].
 *   3. Buffer the body under [readCappedResponseBody], then check the HTTP status before decoding —
 *      non-2xx responses map to a typed [ApiError] via the core `apiErrorForErrorBody` helper.
 *   4. Decode [StorefrontEnvelope] data with [AppJson], surfacing decode failures on 2xx bodies as
 *      [ApiError.Server] (decode_error).
 *   5. On transport-layer errors return core [ApiError] values as failures.
 *
 * Public suspend functions return [Result] so call sites (ViewModels) can `.onSuccess` / `.onFailure`
 * without try/catch. `CancellationException` is always rethrown.
 */
class StorefrontNetwork : IStorefrontNetwork {

    /** Core shared JSON instance — do not construct a second `Json`. */
    private val json: Json = AppJson.json

    /**
     * Fetches the categories for one business. Every failure comes back as a failed Result
     * carrying an ApiError, and cancellation is rethrown.
     */
    suspend fun getCategoriesAsync(businessId: String): Result<List<CategoryItem>> {
        val operation = "getCategories"
        val request = json
        val envelope: Result<StorefrontEnvelope<List<CategoryItem>>> = try {
            val response = seldaroClient.prepareGet(url("categories")) {
                parameter("businessId", businessId)
            }.execute()
            // The status is captured once so that each branch below reports the same code.
            val status = response.status.value
            // A failure from the capped read is passed through unchanged, so it is not logged
            // again here.
            response.readCappedResponseBody(TAG, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = status,
                            )
                        )
                    } else {
                        try {
                            val decoded = request.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // This catch must stay first, because the Throwable catch below would otherwise
            // swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Anything not matched above, including non-Exception throwables, is reported as
            // network_error.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
        // Transport and HTTP failures pass through untouched. Only a decoded envelope can still
        // fail here, when requireSuccessPayload throws.
        return envelope.mapCatching { it.requireSuccessPayload() }
    }

    companion object {
        private const val TAG = "StorefrontNetwork"

        fun shared(): StorefrontNetwork = SeldaroKoin.get<StorefrontNetwork>()
    }
}
