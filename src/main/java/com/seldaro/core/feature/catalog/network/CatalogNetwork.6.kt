package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform

class CatalogNetwork(
client: HttpClient
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        /**
         * Requires Koin to be started with CatalogNetwork registered; otherwise get throws.
         */
        fun shared(): CatalogNetwork = KoinPlatform.getKoin().get<CatalogNetwork>()
    }

    private val client: HttpClient = client

    override suspend fun createAsync(
        request: CreateCatalogRequest
    ): Result<Catalog> {
        val tag = "CatalogNetwork"
        val op = "create"
        // One fresh key per createAsync call, fixed before the request is built; calling again
        // produces a new key and so a separate create.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        // unwrapEnvelope receives the decoded CatalogResponse or the failure built below; the
        // lambdas pull status, message and payload from it.
        return unwrapEnvelope(
            envelope = run {
                try {
                        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "CREATE")
    
                        val response: HttpResponse = client.post {
                            method = HttpMethod.Post
                            url(urlString)
                            contentType(ContentType.Application.Json)
                            header("Idempotency-Key", idempotencyKey)
                            setBody(request)
                        }
    
                        val httpStatusCode = response.status.value
                        // The body is read before the status check so non-2xx bodies can feed
                        // apiErrorForErrorBody; a failed read returns from run, not from
                        // createAsync.
                        val bodyText = response.readCappedResponseBody(tag, op).getOrElse {
                            return@run Result.failure(it)
                        }
    
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(tag, "$op: HTTP error ($httpStatusCode)")
                            return@run Result.failure(
                                apiErrorForErrorBody(httpStatusCode, bodyText)
                            )
                        }
    
                        // A 2xx with an empty or whitespace-only body becomes "empty_response"
                        // rather than reaching the decoder as a decode error.
                        if (bodyText.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            return@run Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    statusCode = httpStatusCode
                                )
                            )
                        }
    
                        // A 2xx body whose shape disagrees with the DTO is surfaced as a typed
                        // `ApiError.Server` instead of being thrown.
                        val envelope = try {
                            decoder.decodeFromString(CatalogResponse.serializer(), bodyText)
                        } catch (exception: kotlin.coroutines.cancellation.CancellationException) {
                            // Kotlin's CancellationException is an Exception subclass, so this
                            // catch must stay above the generic one or cancellation would be
                            // reported as a decode error.
                            throw exception // NEVER swallow cancellation
                        } catch (exception: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${exception.message}", throwable = exception)
                            return@run Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${exception.message}",
                                    statusCode = httpStatusCode
                                )
                            )
                        }
    
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(envelope)
    
                } catch (exception: kotlin.coroutines.cancellation.CancellationException) {
                        // NEVER swallow cancellation — rethrow so structured concurrency survives.
                        throw exception
                } catch (exception: io.ktor.client.plugins.ResponseException) {
                        // Only raised when the client validates status itself; other non-2xx
                        // replies are handled by the status check above.
                        Result.failure(apiErrorForResponseException(exception, tag, op))
                } catch (exception: io.ktor.client.plugins.HttpRequestTimeoutException) {
                        SeldaroLogger.e(tag, "$op timed out: ${exception.message}", throwable = exception)
                        Result.failure(
                            ApiError.Timeout(
                                message = exception.message ?: "Request timed out",
                                cause = exception
                            )
                        )
                } catch (exception: java.io.IOException) {
                        SeldaroLogger.e(tag, "$op I/O error: ${exception.message}", throwable = exception)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = exception.message ?: "Network I/O error",
                                cause = exception
                            )
                        )
                } catch (exception: Throwable) {
                        // Any other failure, including from endpoint lookup or body serialization,
                        // becomes ApiError.Network, so callers only ever see a Result.
                        SeldaroLogger.e(tag, "$op failed: ${exception.message}", throwable = exception)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = exception.message ?: "Network request failed",
                                cause = exception
                            )
                        )
                }
            },
            tag = "CatalogNetwork",
            op = "create",
            statusCodeOf = { it.status },
            messageOf = { it.message },
            payloadOf = { it.payload }
        )
    }
}
