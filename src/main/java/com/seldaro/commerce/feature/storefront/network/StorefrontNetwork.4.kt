package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * StorefrontNetwork.
 *
 * - Backed by [seldaroClient] (the shared Ktor client) + [AppJson]; the backend
 *   [StorefrontEnvelope] is unwrapped here.
 */
class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    /** GET stores/{storeId} — single store detail. */
    override suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem> {
        val tag = logTag
        val operation = "getStoreDetail"
        // Holds transport and decode failures only; the envelope's own success flag is checked
        // afterwards.
        val envelope: Result<StorefrontEnvelope<StoreListItem>> = try {
            val response = seldaroClient.get(url("stores", storeId))
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readError = bodyResult.exceptionOrNull()
            // A body that cannot be read fails the call as-is, even for an error status.
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // The status is checked before blankness, so an error status with an empty
                    // body is mapped by the error-body helper, not reported as empty_response.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        // Only 2xx, non-blank bodies reach decoding; a parse failure here is a
                        // Server decode_error that keeps the HTTP status.
                        val decoded = json.decodeFromString<StorefrontEnvelope<StoreListItem>>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded envelope still has to carry a successful payload.
        return envelope.mapCatching { it.requireSuccessPayload() }
    }

    companion object {
        /** Resolves the instance from the Koin root scope; prefer DI (`get<StorefrontNetwork>()`). */
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get()

        private const val logTag = "StorefrontNetwork"
    }
}
