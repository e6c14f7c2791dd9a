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
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get<StorefrontNetwork>()
    }

    // Searches products via GET search?q=<query> and maps the page payload to product models.
    suspend fun searchProductsAsync(query: String): Result<List<ProductListItem>> {
        val tag = "StorefrontNetwork"; val op = "searchProducts"
        val pageResult: Result<StorefrontPage<StorefrontProductWire>> = try {
            val response = seldaroClient.get(url("search")) { parameter("q", query) }
            val status = response.status.value
            // The body is read before the status is checked so that error responses can be parsed
            // by apiErrorForErrorBody. A failure while reading is passed through unchanged.
            readCappedResponseBody(response, tag, op).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val page = json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(page)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine stops instead of turning
                            // into a decode_error result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the broader catches below, which would otherwise swallow coroutine
            // cancellation.
            throw e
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
        // Only a successful page is converted to models. Failures keep their ApiError.
        return pageResult.map { page ->
            page.payload.map { it.toModel() }
        }
    }

}
