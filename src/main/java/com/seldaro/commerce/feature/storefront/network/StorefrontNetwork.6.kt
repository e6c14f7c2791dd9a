package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import org.koin.mp.KoinPlatform

class StorefrontNetwork : IStorefrontNetwork {

    private val json = AppJson.json

    companion object {
        /** Resolves the instance from the Koin root scope. */
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get<StorefrontNetwork>()
    }

    /**
     * Fetches one product by id, decodes the storefront envelope and maps
     * transport, HTTP and decode failures to [ApiError] results.
     */
    override suspend fun getProductDetailAsync(productId: String): Result<ProductListItem> {
        val tag = "StorefrontNetwork"
        val operation = "getProductDetail"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse = client.get(url("products", productId))
            val status = response.status.value
            // The body is read before the status check so error responses can be parsed by
            // apiErrorForErrorBody; a failed read is returned unchanged.
            val textBody = readCappedResponseBody(response, tag, operation).getOrElse { err ->
                return Result.failure(err)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, textBody))
            }

            // A 2xx with a blank body is reported as a server error carrying the real status, not
            // a decode failure.
            if (textBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    ),
                )
            }
            val envelope: StorefrontEnvelope<StorefrontProductWire> = try {
                json.decodeFromString(StorefrontEnvelope.serializer(StorefrontProductWire.serializer()), textBody)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = status,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            // runCatching keeps failures from requireSuccessPayload or toModel as their own
            // exception instead of letting the outer catch relabel them network_error.
            runCatching { requireSuccessPayload(envelope).toModel() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

}
