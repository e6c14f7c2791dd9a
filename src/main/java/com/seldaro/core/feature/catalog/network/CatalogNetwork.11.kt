package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.catalog.model.Catalog
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.HttpClient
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

/**
 * Catalog HTTP implementation of [ICatalogNetwork]. Koin-injected; reached via [shared].
 */
class CatalogNetwork(private val client: HttpClient) : BaseNetwork(), ICatalogNetwork {

    companion object {
        /** Resolves the instance registered in the Koin container. */
        fun shared(): CatalogNetwork = SeldaroKoin.get()
    }

    // MARK: - Product catalogs

    /**
     * Unshares a catalog: POSTs [request] with a fresh `Idempotency-Key` and maps
     * every outcome (success, HTTP error, decode failure, transport failure) into
     * a result that is then unwrapped from the response envelope.
     */
    override suspend fun unshareAsync(request: UnshareCatalogRequest): Result<Catalog> {
        val tag = "CatalogNetwork"
        val operation = "unshare"
        // The key is created once per call and sent in the header. A later call to unshareAsync
        // gets a new key, so it is not treated as a repeat of this request.
        val key = IdempotencyKey.fresh()
        val catDecoder = decoder

        val result: Result<CatalogResponse> = run {
            try {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UNSHARE")
                val httpResponse: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val statusValue = httpResponse.status.value
                val bodyResult = httpResponse.readCappedResponseBody(tag, operation)
                // If the body cannot be read, this returns from run at once, before any status or
                // content checks.
                val bodyText = bodyResult.getOrElse { return@run Result.failure(it) }

                // The body is read before the status check so that an error status can be mapped
                // from its body text.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($statusValue)")
                    return@run Result.failure(apiErrorForErrorBody(statusValue, bodyText))
                }
                // A 2xx with a blank body is reported as empty_response rather than as a
                // decode_error.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = statusValue,
                    ))
                }

                try {
                    val response: CatalogResponse = catDecoder.decodeFromString(bodyText)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(response)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatusCode = statusValue,
                    ))
                }
            } catch (e: CancellationException) {
                // This must come before the broader catches, or cancellation would be logged and
                // returned as a network_error.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, tag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }

        return unwrapEnvelope(
            result, tag, operation,
            getCode = { it.getCode() },
            getError = { it.getError() },
            getData = { it.getData() },
        )
    }

}
