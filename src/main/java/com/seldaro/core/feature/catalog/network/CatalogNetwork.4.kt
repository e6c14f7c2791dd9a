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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class CatalogNetwork(private val httpClient: HttpClient) : BaseNetwork(), ICatalogNetwork {
    companion object {
        fun shared(): CatalogNetwork {
            // Resolves from the global Koin container, so CatalogNetwork must be registered there
            // before this is called.
            return KoinPlatform.getKoin().get<CatalogNetwork>()
        }

    }

    @Deprecated("Use shareAsync", ReplaceWith("shareAsync(request)"))
    override suspend fun share(
        request: ShareCatalogRequest,
        onResult: (CatalogResponse?) -> Unit
    ) {
        // Every call sends a freshly minted idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val resultEnvelope: Result<CatalogResponse> = try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "SHARE")
            val response = httpClient.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // If reading the body fails, that error is passed through unchanged and no status
            // check runs.
            readCappedResponseBody(response, "CatalogNetwork", "share").fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A 2xx with a blank body fails as empty_response rather than being handed
                        // to the decoder.
                        if (body.isBlank()) {
                            SeldaroLogger.e("CatalogNetwork", "share: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                val decoded = decoder.decodeFromString<CatalogResponse>(body)
                                SeldaroLogger.d("CatalogNetwork", "share: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(
                                    "CatalogNetwork",
                                    "share: 2xx body failed to decode: ${e.message}",
                                    e
                                )
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status
                                    )
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e("CatalogNetwork", "share: HTTP error ($status)")
                        // Non-2xx responses never reach the decoder; the raw body is mapped to an
                        // ApiError instead.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Rethrown before the broader catches below so coroutine cancellation propagates
            // instead of turning into a failure result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "CatalogNetwork", "share"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("CatalogNetwork", "share timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("CatalogNetwork", "share I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("CatalogNetwork", "share failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The caller only sees the decoded response or null; every ApiError built above is logged
        // and then dropped by getOrNull, so callers cannot tell failure kinds apart.
        onResult(
            resultEnvelope.failOnErrorEnvelope(
                loggerTag = "CatalogNetwork",
                opName = "share",
                statusOf = { it.status },
                messageOf = { it.message }
            ).getOrNull()
        )
    }
}
