package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.catalog.model.Catalog
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.unwrapEnvelope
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

class CatalogNetwork(
    private val client: HttpClient,
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        fun shared(): CatalogNetwork = SeldaroKoin.get()
    }

    /**
     * Posts the share request with a fresh idempotency key, decodes the reply
     * and unwraps its envelope into the shared catalog.
     */
    override suspend fun shareAsync(request: ShareCatalogRequest): Result<Catalog> {
        val decoder = decoder
        // One key per call, created before the request and sent once in the header; every call to
        // shareAsync sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val raw: Result<CatalogResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "SHARE")

            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // A failure to read the capped body is passed through as-is, without logging here.
            response.readCappedResponseBody("CatalogNetwork", "share").fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an error reply with an empty body
                        // is still reported through apiErrorForErrorBody, not as empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e("CatalogNetwork", "share: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        // A 2xx with a blank body counts as a server failure instead of being
                        // handed to the decoder.
                        body.isBlank() -> {
                            SeldaroLogger.e("CatalogNetwork", "share: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    status = status,
                                )
                            )
                        }
                        else -> {
                            try {
                                val catalogResponse = decoder
                                    .decodeFromString<CatalogResponse>(body)
                                SeldaroLogger.d("CatalogNetwork", "share: success")
                                Result.success(catalogResponse)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(
                                    "CatalogNetwork",
                                    "share: 2xx body failed to decode: ${e.message}",
                                    e,
                                )
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        status = status,
                                    )
                                )
                            }
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "CatalogNetwork", "share"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("CatalogNetwork", "share timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("CatalogNetwork", "share I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("CatalogNetwork", "share failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
        // Both outcomes pass through here; a decoded 2xx reply can still fail when its envelope
        // reports an error.
        return raw.unwrapEnvelope(
            module = "CatalogNetwork", endpoint = "share",
            status = { it.status }, message = { it.message }, data = { it.payload },
        )
    }
}
