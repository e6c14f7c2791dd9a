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
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network layer for Catalog — implements [ICatalogNetwork].
 * Calls the REST API via Ktor; on any failure [onResult] delivers `null`.
 */
class CatalogNetwork(
    private val client: HttpClient = getSeldaroClient()
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        private const val TAG = "CatalogNetwork"
        fun shared(): CatalogNetwork = SeldaroKoin.get<CatalogNetwork>()
    }

    /**
     * Create the resource
     *
     * @deprecated The callback hides the success/API-error outcome. Use [createAsync].
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(
        request: CreateCatalogRequest?,
        onResult: (CatalogResponse?) -> Unit
    ) {
        val operation  = "CREATE"
        // A new key is made for each call, so every invocation of create counts as a separate
        // operation on the server. It is made outside runCatching so it cannot fail inside the
        // mapping.
        val idemKey    = IdempotencyKey.fresh()

        // Capture decoder outside try/catch
        val decoder = this@CatalogNetwork.decoder

        // runCatching also catches CancellationException, so the getOrElse below rethrows it
        // instead of turning a cancel into a failed result.
        val result: Result<CatalogResponse> = runCatching<Result<CatalogResponse>> {
            // The endpoint lookup sits inside runCatching, so a config failure becomes a
            // network_error result instead of escaping the call.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "CREATE")
            val statement: HttpStatement = client.preparePost {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }

            val response   = statement.execute()
            val statusCode = response.status.value
            // The body is read before the status check so a non-2xx body can be parsed into an
            // ApiError. A read failure ends the attempt with that error.
            val text       = response.readCappedResponseBody(TAG, "create").getOrElse {
                return@runCatching Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($statusCode)")
                return@runCatching Result.failure(
                    apiErrorForErrorBody(statusCode, text)
                )
            }
            // A 2xx response with an empty or whitespace-only body becomes an empty_response
            // server error and is never passed to the decoder.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return@runCatching Result.failure(
                    ApiError.Server(
                        "empty_response", "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }
            try {
                val value = decoder.decodeFromString(
                    CatalogResponse.serializer(), text
                )
                SeldaroLogger.d(TAG, "create: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    TAG,
                    "create: 2xx body failed to decode: ${e.message}",
                    e
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        }.getOrElse { error ->
            when (error) {
                // CancellationException must be rethrown so structured
                // concurrency can propagate the cancel signal correctly.
                is CancellationException -> throw error
                // HTTP error raised by Ktor — decode as error model.
                is ResponseException ->
                    Result.failure(apiErrorForResponseException(error, TAG, "create"))
                // Ktor request timeout — kept distinct from ordinary network I/O.
                is HttpRequestTimeoutException -> {
                    // This branch must stay above the IOException branch, because Ktor's timeout
                    // exception is an IOException subclass.
                    SeldaroLogger.e(TAG, "create timed out: ${error.message}", error)
                    Result.failure(
                        ApiError.Timeout(
                            message = error.message ?: "Request timed out",
                            cause = error
                        )
                    )
                }
                // Socket/network/response stream failure. Preserve the original cause.
                is IOException -> {
                    SeldaroLogger.e(TAG, "create I/O error: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            "network_error", error.message ?: "Network I/O error",
                            cause = error
                        )
                    )
                }
                // Any other failure is reported as a network error.
                else -> {
                    SeldaroLogger.e(TAG, "create failed: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            "network_error", error.message ?: "Network request failed",
                            cause = error
                        )
                    )
                }
            }
        }

        // Fail on an error envelope, then flatten to the data-or-null callback.
        val final = failOnErrorEnvelope(result, TAG, "create", { it.status }, { it.message })
        // Every failure, including API errors, reaches the caller only as null.
        onResult(final.getOrNull())
    }
}
