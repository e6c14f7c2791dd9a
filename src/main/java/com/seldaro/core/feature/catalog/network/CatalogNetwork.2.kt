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
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import org.koin.mp.KoinPlatform

public class CatalogNetwork : BaseNetwork(), ICatalogNetwork {

    private val client: HttpClient = SeldaroKoin.get<HttpClient>()

    public companion object {
        public fun shared(): CatalogNetwork = KoinPlatform.getKoin().get<CatalogNetwork>()
    }

    @Deprecated(
        message = "Use updateAsync",
        replaceWith = ReplaceWith("updateAsync(request)")
    )
    override suspend fun update(
        request: UpdateCatalogRequest?,
        onResult: (CatalogResponse?) -> Unit,
    ) {
        val operationName = "update"
        // Generated once per call, before the request is built, so this request's header carries a
        // single key and separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val loggerTag = "CatalogNetwork"

        var requestFailure: Throwable? = null
        val result = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UPDATE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyResult = readCappedResponseBody(response, loggerTag, operationName)
            val originalError = bodyResult.exceptionOrNull()
            val body = if (originalError != null) {
                // A failed body read is kept here and checked before the HTTP status, so it wins
                // over any status-based error.
                requestFailure = originalError
                null
            } else {
                bodyResult.getOrThrow()
            }
            when {
                // Body-read failures surface unchanged, not wrapped in an ApiError.
                requestFailure != null -> Result.failure(requestFailure)
                // Non-2xx responses go through the error-body mapper even when the body text is
                // null.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(loggerTag, "$operationName: HTTP error (${response.status.value})")
                    Result.failure(
                        apiErrorForErrorBody(
                            statusCode = response.status.value,
                            bodyText = body,
                        )
                    )
                }

                // A 2xx with an empty or whitespace-only body is a failure, not a null success.
                body.isNullOrBlank() -> {
                    SeldaroLogger.e(loggerTag, "$operationName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = response.status.value,
                        )
                    )
                }

                else -> {
                    try {
                        val parsed = decoder.decodeFromString(CatalogResponse.serializer(), body)
                        SeldaroLogger.d(loggerTag, "$operationName: success")
                        Result.success(parsed)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(loggerTag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = response.status.value,
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Must stay ahead of the Throwable branch, or cancellation would be reported as a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, loggerTag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(loggerTag, "$operationName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(loggerTag, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(loggerTag, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
        // An error envelope in a decoded 2xx body can still turn this into a failure.
        val callbackResult =
            result.failOnErrorEnvelope(loggerTag, operationName, { it.errors }, { it.error })
        // Every failure reaches the callback only as null, so the caller never sees the ApiError.
        onResult(callbackResult.getOrNull())
    }

}
