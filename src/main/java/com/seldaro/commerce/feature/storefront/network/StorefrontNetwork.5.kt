package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.ProductListItem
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

class StorefrontNetwork : IStorefrontNetwork {

    companion object {
        /**
         * Resolved from the Koin container, so it must be registered before the first call.
         */
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    override suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>> {
        val tag = "StorefrontNetwork"
        val operation = "getStoreProducts"
        val page: Result<StorefrontPage<StorefrontProductWire>> = try {
            val response = seldaroClient.get(url("stores", storeId, "products"))
            val status = response.status.value
            // The body is read with a size cap; a failed read is passed on as the result.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        // The body is read before the status check so an error response's body can
                        // be mapped by apiErrorForErrorBody.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        // A blank 2xx body is reported as "empty_response" rather than being left
                        // to fail as a decode error.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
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
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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

        // Only the page's payload is kept. An empty payload gives an empty list, and failures pass
        // through unchanged.
        return page.map { it.payload.map { wire -> wire.toModel() } }
    }
}
