package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import org.koin.mp.KoinPlatform
import java.io.IOException

public class CatalogNetwork internal constructor(
    private val client: HttpClient,
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        /**
         * Resolves through Koin on each call, so Koin must be started with CatalogNetwork
         * registered.
         */
        fun shared(): CatalogNetwork = KoinPlatform.getKoin().get<CatalogNetwork>()
    }

    @Deprecated("Use unshareAsync", ReplaceWith("unshareAsync(request)"))
    override suspend fun unshare(
        request: UnshareCatalogRequest,
        onResult: (CatalogResponse?) -> Unit,
    ) {
        val tag = "CatalogNetwork"
        val functionName = "unshare"
        // One key is generated per call and sent with this single POST, so every call to unshare
        // counts as a separate operation.
        val idempotencyKey = IdempotencyKey.fresh()
        val outcome: Result<CatalogResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UNSHARE")
            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so error bodies are available to
            // apiErrorForErrorBody. A failed read wins over any HTTP status.
            val bodyResult = readCappedResponseBody(response, tag, functionName)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$functionName: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$functionName: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    // A 2xx body that fails to decode is reported as a server error.
                    try {
                        val decoded = decoder.decodeFromString(CatalogResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$functionName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Same rule as above. It must precede the Throwable catch-all.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Even a decoded 2xx result is passed through failOnErrorEnvelope, using the response's
        // status and message fields.
        val checked = outcome.failOnErrorEnvelope(
            "CatalogNetwork",
            "unshare",
            { it.status },
            { it.message },
        )
        // Callers get null for every kind of failure. The error detail only reaches the log.
        checked
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated("Use publicByTokenAsync", ReplaceWith("publicByTokenAsync(shareToken)"))
    override suspend fun publicByToken(shareToken: String, onResult: (PublicCatalog?) -> Unit) {
        // Any failure from publicByTokenAsync becomes a null result.
        publicByTokenAsync(shareToken).onSuccess(onResult).onFailure { onResult(null) }
    }
}
