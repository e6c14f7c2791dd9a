package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import java.io.IOException
import java.util.concurrent.CancellationException

// Sends the catalog delete request with an idempotency key, reads and decodes
// the response body, and maps every failure to an error result.
class CatalogNetwork(private val client: HttpClient) : BaseNetwork(), ICatalogNetwork {

    /** Obtains the CatalogNetwork singleton from the Koin root scope. */
    companion object {
        fun shared(): CatalogNetwork = SeldaroKoin.get()
    }

    /**
     * Opt-in is required to assign body and bodyType directly on the request builder.
     */
    @OptIn(InternalAPI::class)
    override suspend fun deleteAsync(request: DeleteCatalogRequest?): Result<CatalogResponse> =
        run {
            // One key per call, generated before the try, so every attempt through this method
            // sends a different Idempotency-Key.
            val requestIdempotencyKey = IdempotencyKey.fresh()
            // Obtained outside the try, so a failure here is thrown to the caller instead of
            // becoming a failed Result.
            val decoder = getDecoder()
            try {
                // This lookup is inside the try, so a failure here is mapped by the catches below.
                val rawDeleteUrl = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/catalog/",
                    "DELETE"
                )
                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(rawDeleteUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", requestIdempotencyKey)
                    // A null request sends NullBody, meaning no payload, rather than a serialized
                    // JSON null.
                    if (request == null) {
                        body = NullBody
                        bodyType = typeInfo<DeleteCatalogRequest>()
                    } else if (request is OutgoingContent) {
                        body = request
                        bodyType = null
                    } else {
                        body = request
                        bodyType = typeInfo<DeleteCatalogRequest>()
                    }
                }
                val statusCode = response.status.value
                // The body is read before the status is checked, so a failed read wins over the
                // HTTP status, and error responses keep their text for error mapping.
                val bodyResult = readCappedResponseBody(response, "CatalogNetwork", "delete")
                val bodyError = bodyResult.exceptionOrNull()
                if (bodyError != null) {
                    Result.failure(bodyError)
                } else {
                    val bodyText = bodyResult.getOrThrow()
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e("CatalogNetwork", "delete: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        SeldaroLogger.e("CatalogNetwork", "delete: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpStatus = statusCode
                            )
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString(CatalogResponse.serializer(), bodyText)
                            SeldaroLogger.d("CatalogNetwork", "delete: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (decodeError: Exception) {
                            // A 2xx body that cannot be decoded is reported as a server error.
                            SeldaroLogger.e(
                                "CatalogNetwork",
                                "delete: 2xx body failed to decode: ${decodeError.message}",
                                decodeError
                            )
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${decodeError.message}",
                                    httpStatus = statusCode
                                )
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown before the general catches below, which would otherwise turn
                // cancellation into a network_error result.
                throw error
            } catch (error: ResponseException) {
                // Non-2xx responses thrown by Ktor are mapped by the shared helper.
                Result.failure(apiErrorForResponseException(error, "CatalogNetwork", "delete"))
            } catch (error: HttpRequestTimeoutException) {
                // A timed-out request is reported as Timeout, not as a network error.
                // Must precede the IOException branch below.
                SeldaroLogger.e("CatalogNetwork", "delete timed out: ${error.message}", error)
                Result.failure(
                    ApiError.Timeout(
                        cause = error,
                        debugMessage = error.message ?: "Request timed out"
                    )
                )
            } catch (error: IOException) {
                SeldaroLogger.e("CatalogNetwork", "delete I/O error: ${error.message}", error)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = error.message ?: "Network I/O error",
                        cause = error
                    )
                )
            } catch (error: Throwable) {
                // Anything not matched above, including Errors, is reported as a generic
                // network_error.
                SeldaroLogger.e("CatalogNetwork", "delete failed: ${error.message}", error)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = error.message ?: "Network request failed",
                        cause = error
                    )
                )
            }
        }.failOnErrorEnvelope("CatalogNetwork", "delete", { it.status }, { it.message })
}
