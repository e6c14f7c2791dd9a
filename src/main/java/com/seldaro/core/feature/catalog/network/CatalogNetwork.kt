/*
 * Sends catalog requests to the REST API over a Ktor HttpClient and turns every reply into a
 * Result, with each outcome mapped to an ApiError: non-2xx reply, blank body, undecodable body,
 * timeout, I/O failure or any other throw. Each operation resolves its endpoint through
 * SeldaroConfig, sends the request and reads the body with readCappedResponseBody. It then checks
 * the status, rejects a blank body and decodes with the class's decoder. The public operations
 * then pass the outcome through failOnErrorEnvelope or unwrapEnvelope. Every POST carries an
 * Idempotency-Key from IdempotencyKey.fresh(), while the share-token lookup is a GET with no key
 * or body. The deprecated callback methods either repeat this path or delegate to the matching
 * async method, and cancellation is rethrown wherever it is caught, so it never becomes an error
 * result.
 */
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
import com.seldaro.core.network.rest.seldaroClient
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
import io.ktor.client.request.post
import io.ktor.http.HttpMethod
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.catalog.model.Catalog
import kotlinx.serialization.decodeFromString
import kotlinx.coroutines.CancellationException
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import io.ktor.client.request.get
import io.ktor.http.encodeURLPathPart

/**
 * Network layer for Catalog — implements [ICatalogNetwork].
 * Calls the REST API via Ktor; on any failure [onResult] delivers `null`.
 */
class CatalogNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), ICatalogNetwork {

    /**
     * Holds the Koin accessor and the mapper functions that unshareAsync and publicByTokenAsync
     * pass to unwrapEnvelope by reference. The mappers are private, so only code in this class can
     * use them.
     */
    companion object {
        /**
         * Log tag used only by create. The other methods pass the same text "CatalogNetwork" as a
         * literal or a local, so a rename has to touch them as well.
         */
        private const val TAG = "CatalogNetwork"
        /**
         * Looks the instance up in SeldaroKoin rather than constructing one, so callers get
         * whatever CatalogNetwork that container registers, together with its HttpClient.
         */
        fun shared(): CatalogNetwork = SeldaroKoin.get<CatalogNetwork>()

        /** Maps [CatalogResponse] to its status field. */
        private fun unshareStatus(it: CatalogResponse): String =
            it.status

        /** Maps [CatalogResponse] to its message field. */
        private fun unshareMessage(it: CatalogResponse): String =
            it.message

        /** Maps [CatalogResponse] to its payload field. */
        private fun unshareCatalog(it: CatalogResponse): Catalog? =
            it.payload

        /** Maps [PublicCatalogResponse] to its payload field. */
        private fun publicByTokenPayload(it: PublicCatalogResponse): PublicCatalog? =
            it.payload
    }

    /**
     * Create the resource
     *
     * @deprecated The callback hides the success/API-error outcome. Use [createAsync].
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(
        request: CreateCatalogRequest,
        onResult: (CatalogResponse?) -> Unit
    ) {
        val operation  = "CREATE"
        // Taken once per call, before runCatching, and sent as the Idempotency-Key header. This
        // deprecated method builds its own request instead of delegating to createAsync, so a
        // change to the request shape has to be made in both places.
        val idemKey    = IdempotencyKey.fresh()

        // Capture decoder outside try/catch
        val decoder = this@CatalogNetwork.decoder

        // The block itself returns a Result, so runCatching yields
        // Result<Result<CatalogResponse>>. A success here carries the inner outcome, which is
        // either a decoded response or an already mapped failure. Anything thrown is handled by
        // getOrElse below, which rethrows cancellation and maps the rest to an ApiError.
        val result: Result<CatalogResponse> = runCatching<Result<CatalogResponse>> {
            // Resolved inside runCatching, so a throw from getRestApiEndPointFor is not lost.
            // Unless it matches one of the earlier branches, it reaches the final else branch
            // below and becomes ApiError.Network with code network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "CREATE")
            // preparePost only builds an HttpStatement; nothing goes over the wire until execute()
            // is called below.
            val statement: HttpStatement = client.preparePost {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }

            // Sends the request. statusCode is kept so that the HTTP-error, empty-body and decode
            // errors can all carry the HTTP code.
            val response   = statement.execute()
            val statusCode = response.status.value
            // The body is read before the status is checked because apiErrorForErrorBody needs the
            // error body text. A read failure returns Result.failure from the block, which counts
            // as a success of runCatching. The getOrElse mapping below is therefore skipped, and
            // the read error reaches failOnErrorEnvelope unchanged.
            val text       = response.readCappedResponseBody(TAG, "create").getOrElse {
                return@runCatching Result.failure(it)
            }
            // Any status outside 2xx, for example 404 or 500, becomes whatever
            // apiErrorForErrorBody builds from the code and body. No decode of CatalogResponse is
            // attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($statusCode)")
                return@runCatching Result.failure(
                    apiErrorForErrorBody(statusCode, text)
                )
            }
            // Reached only on a 2xx reply. A body that is empty or only whitespace, such as "  ",
            // yields ApiError.Server empty_response with the 2xx code instead of a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return@runCatching Result.failure(
                    ApiError.Server(
                        "empty_response", "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }
            // Decode failures are caught here rather than by the outer mapping, so they become
            // ApiError.Server decode_error with the status code instead of ApiError.Network.
            // Cancellation is rethrown before the generic Exception catch can take it.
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
                        httpCode = statusCode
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
                    // The timeout branch sits before the IOException branch. A when picks the
                    // first matching is-check, so a timeout that is also an IOException is still
                    // reported as ApiError.Timeout.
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
                    // Covers socket and stream failures thrown while the statement executes. The
                    // IOException is kept as cause, so its stack trace survives into the ApiError.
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
                    // A throw from getRestApiEndPointFor or from request setup ends up here unless
                    // it is one of the types above. All of these share code network_error with the
                    // I/O branch and differ only in message and cause.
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
        val final = result.failOnErrorEnvelope(TAG, "create", { it.status }, { it.message })
        // getOrNull collapses every failure to null, including one produced by
        // failOnErrorEnvelope. The callback runs once per call unless cancellation was rethrown
        // above.
        onResult(final.getOrNull())
    }



    /**
     * Same outcome mapping as create, but the request is sent with client.post. A failed body read
     * is stored in requestFailure and checked first in the when, rather than leaving through an
     * early return.
     */
    @Deprecated(
        message = "Use updateAsync",
        replaceWith = ReplaceWith("updateAsync(request)")
    )
    override suspend fun update(
        request: UpdateCatalogRequest,
        onResult: (CatalogResponse?) -> Unit,
    ) {
        val operationName = "update"
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val loggerTag = "CatalogNetwork"

        // Non-null only when readCappedResponseBody fails. It takes priority over the status
        // check, so a 500 whose body could not be read reports the read error, not an HTTP error.
        var requestFailure: Throwable? = null
        val result = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UPDATE")
            // client.post sends the request right away and returns the HttpResponse; unlike
            // create, there is no separate execute step.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Returns a Result instead of throwing for its own failures. exceptionOrNull and
            // getOrThrow below split it into either an error or the body text.
            val bodyResult = readCappedResponseBody(response, loggerTag, operationName)
            val originalError = bodyResult.exceptionOrNull()
            // body is typed String? only because of this branch. When no read failure occurred it
            // holds the full text, so the later null checks only guard the typed null.
            val body = if (originalError != null) {
                requestFailure = originalError
                null
            } else {
                bodyResult.getOrThrow()
            }
            when {
                // This check must stay first, because body is null exactly when requestFailure is
                // set and the later branches assume a read succeeded.
                requestFailure != null -> Result.failure(requestFailure)
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(loggerTag, "$operationName: HTTP error (${response.status.value})")
                    Result.failure(
                        apiErrorForErrorBody(response.status.value, body)
                    )
                }

                // isNullOrBlank covers both the typed null and an empty or whitespace 2xx body;
                // either case gives ApiError.Server empty_response with the 2xx code.
                body.isNullOrBlank() -> {
                    SeldaroLogger.e(loggerTag, "$operationName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = response.status.value,
                        )
                    )
                }

                else -> {
                    // CancellationException is caught before Exception, so a cancel during
                    // decoding is rethrown rather than reported as decode_error.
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
                                httpCode = response.status.value,
                            )
                        )
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the calling coroutine ends the method here; onResult is
            // then never invoked.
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
            // Catches Throwable, so Errors as well as Exceptions end as ApiError.Network
            // network_error, and the callback below still runs with null.
            SeldaroLogger.e(loggerTag, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
        // failOnErrorEnvelope receives readers for the envelope's status and message. getOrNull
        // flattens whatever Result it returns, so the callback sees either a CatalogResponse or
        // null.
        val callbackResult =
            result.failOnErrorEnvelope(loggerTag, operationName, { it.status }, { it.message })
        onResult(callbackResult.getOrNull())
    }


    // On failure the callback receives an empty list.
    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(
        request: RetrieveCatalogRequest,
        onResult: (List<Catalog>) -> Unit
    ) {
        // The callback cannot tell a failed request from a retrieve that found no catalogs,
        // because both deliver an empty list.
        onResult(retrieveAsync(request).getOrDefault(emptyList()))
    }

    // On failure the callback receives null.
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(
        request: DeleteCatalogRequest,
        onResult: (CatalogResponse?) -> Unit
    ) {
        // deleteAsync already applies failOnErrorEnvelope and returns the whole CatalogResponse,
        // so this only flattens a failure to null.
        onResult(deleteAsync(request).getOrNull())
    }


    /**
     * Same outcome mapping as create, written around Result.fold. The body-read Result splits into
     * a success branch that checks status, blank body and decoding, and a failure branch that
     * passes the read error on unchanged.
     */
    @Deprecated("Use shareAsync", ReplaceWith("shareAsync(request)"))
    override suspend fun share(
        request: ShareCatalogRequest,
        onResult: (CatalogResponse?) -> Unit
    ) {
        // Every call sends a freshly minted idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Captured into a local before the try; the fold lambdas below decode through this
        // reference.
        val decoder = decoder
        val resultEnvelope: Result<CatalogResponse> = try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "SHARE")
            val response = client.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // fold is inline, so anything thrown inside its lambdas that escapes the inner try
            // propagates to the catch clauses below. It is then mapped there like a transport
            // failure.
            readCappedResponseBody(response, "CatalogNetwork", "share").fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // Reached only for a 2xx reply. An empty or whitespace body becomes
                        // empty_response instead of going to the decoder.
                        if (body.isBlank()) {
                            SeldaroLogger.e("CatalogNetwork", "share: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                // The reified decodeFromString<CatalogResponse> resolves the same
                                // serializer that CatalogResponse.serializer() supplies in the
                                // other methods.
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
                        // Non-2xx replies are mapped from the body text read above, so the
                        // server's error payload reaches apiErrorForErrorBody.
                        SeldaroLogger.e("CatalogNetwork", "share: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) }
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
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("CatalogNetwork", "share failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The mapped Result passes through failOnErrorEnvelope before it is flattened, so the
        // callback receives either a CatalogResponse or null, with no error detail.
        onResult(
            resultEnvelope.failOnErrorEnvelope(
                "CatalogNetwork",
                "share",
                { it.status },
                { it.message }
            ).getOrNull()
        )
    }


    /**
     * Builds its own request rather than delegating to unshareAsync, which returns the unwrapped
     * Catalog, whereas this callback is handed the whole CatalogResponse.
     */
    @Deprecated("Use unshareAsync", ReplaceWith("unshareAsync(request)"))
    override suspend fun unshare(
        request: UnshareCatalogRequest,
        onResult: (CatalogResponse?) -> Unit,
    ) {
        val tag = "CatalogNetwork"
        val functionName = "unshare"
        val idempotencyKey = IdempotencyKey.fresh()
        // outcome is the value of the try expression. Every branch, including each catch except
        // the cancellation one, yields a Result, so the assignment completes unless cancellation
        // is rethrown.
        val outcome: Result<CatalogResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UNSHARE")
            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A read failure is passed on as it is. getOrThrow in the else branch cannot throw,
            // because the failure case has already been handled.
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
        // Every Result from the try, success or failure, goes through failOnErrorEnvelope before
        // the callback sees anything.
        val checked = outcome.failOnErrorEnvelope(
            "CatalogNetwork",
            "unshare",
            { it.status },
            { it.message },
        )
        // For a given Result exactly one of onSuccess and onFailure fires, so the callback runs
        // once, with either the response or null.
        checked
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    /**
     * Delegates to publicByTokenAsync. The callback gets the PublicCatalog on success and null on
     * any failure, once per call.
     */
    @Deprecated("Use publicByTokenAsync", ReplaceWith("publicByTokenAsync(shareToken)"))
    override suspend fun publicByToken(shareToken: String, onResult: (PublicCatalog?) -> Unit) {
        publicByTokenAsync(shareToken).onSuccess(onResult).onFailure { onResult(null) }
    }



    /**
     * Same request and outcome mapping as the deprecated create, but the decoded CatalogResponse
     * is passed to unwrapEnvelope, which yields the Result<Catalog> returned here. Failures keep
     * their ApiError instead of collapsing to null.
     */
    override suspend fun createAsync(
        request: CreateCatalogRequest
    ): Result<Catalog> {
        val tag = "CatalogNetwork"
        val op = "create"
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        // run gives the early exits a label. Each return@run leaves the try with a failure Result,
        // which still flows into unwrapEnvelope after the closing brace, exactly like the success
        // value.
        return run {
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
                        // getOrElse is inline, so return@run inside its lambda ends the run block
                        // with the read failure. The status and blank checks below therefore never
                        // see a missing body.
                        val bodyText = response.readCappedResponseBody(tag, op).getOrElse {
                            return@run Result.failure(it)
                        }
    
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(tag, "$op: HTTP error ($httpStatusCode)")
                            return@run Result.failure(
                                apiErrorForErrorBody(httpStatusCode, bodyText)
                            )
                        }
    
                        if (bodyText.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            return@run Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpCode = httpStatusCode
                                )
                            )
                        }
    
                        // A 2xx body whose shape disagrees with the DTO is surfaced as a typed
                        // `ApiError.Server` instead of being thrown.
                        val envelope = try {
                            // Decoding is a try expression assigned to envelope, and its catch
                            // leaves run early with decode_error. envelope is therefore only ever
                            // a successfully decoded CatalogResponse.
                            decoder.decodeFromString(CatalogResponse.serializer(), bodyText)
                        } catch (exception: kotlin.coroutines.cancellation.CancellationException) {
                            throw exception // NEVER swallow cancellation
                        } catch (exception: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${exception.message}", throwable = exception)
                            return@run Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${exception.message}",
                                    httpCode = httpStatusCode
                                )
                            )
                        }
    
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(envelope)
    
                } catch (exception: kotlin.coroutines.cancellation.CancellationException) {
                        // NEVER swallow cancellation — rethrow so structured concurrency survives.
                        throw exception
                } catch (exception: io.ktor.client.plugins.ResponseException) {
                        // apiErrorForResponseException builds the ApiError from Ktor's
                        // ResponseException, using the same tag and op as the log lines.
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
                        // The last catch takes any Throwable that is left, including one from
                        // getRestApiEndPointFor, so run always ends with a Result for
                        // unwrapEnvelope.
                        SeldaroLogger.e(tag, "$op failed: ${exception.message}", throwable = exception)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = exception.message ?: "Network request failed",
                                cause = exception
                            )
                        )
                }
            }.unwrapEnvelope(
            "CatalogNetwork",
            "create",
            { it.status },
            { it.message },
            { it.payload }
        )
    }

    /**
     * Catalog network client. The update call sends the request, reads and decodes the reply,
     * and turns each failure into an error result before handing the outcome to the envelope
     * unwrapper.
     */

    override suspend fun updateAsync(request: UpdateCatalogRequest): Result<Catalog> {
        val owner = "CatalogNetwork"
        val operation = "update"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        // The try expression produces a Result<CatalogResponse>. unwrapEnvelope at the end turns
        // it into the Result<Catalog> returned to the caller, whether it succeeded or failed.
        val result: Result<CatalogResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UPDATE")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, owner, operation)
            val failure = bodyResult.exceptionOrNull()
            // A failed read is returned as it is, so its error skips the HTTP-status mapping and
            // goes straight to unwrapEnvelope.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(owner, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(owner, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // Decoding runs only after the status and blank checks pass, so decode_error
                    // always carries a 2xx code, for example 200 for a malformed body.
                    try {
                        val decoded = json.decodeFromString(CatalogResponse.serializer(), body)
                        SeldaroLogger.d(owner, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(owner, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, owner, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(owner, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(owner, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(owner, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The payload reader gives unwrapEnvelope the Catalog to return, and the status and
        // message readers let it inspect the envelope.
        return result.unwrapEnvelope(
            "CatalogNetwork",
            "update",
            { it.status },
            { it.message },
            { it.payload },
        )
    }


    // Posts the retrieve request to the catalog endpoint, decodes the reply and maps
    // every failure to an ApiError.
    override suspend fun retrieveAsync(request: RetrieveCatalogRequest): Result<List<Catalog>> {
        // Retrieve is also sent as a POST with its own fresh idempotency key, like the operations
        // that write.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "CatalogNetwork"
        val label = "retrieve"
        // Decoded into RetrieveCatalogResponse rather than CatalogResponse; its payload is the
        // list the caller receives.
        val result: Result<RetrieveCatalogResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "RETRIEVE")
            val httpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            // fold splits the body read. onFailure passes the read error on unchanged, and
            // onSuccess runs the status, blank and decode checks in that order.
            readCappedResponseBody(httpResponse, tag, label).fold(
                onSuccess = { body ->
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$label: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$label: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // Reified decode into RetrieveCatalogResponse. Any Exception other
                            // than cancellation becomes decode_error with the 2xx status.
                            val decoded = json.decodeFromString<RetrieveCatalogResponse>(body)
                            SeldaroLogger.d(tag, "$label: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$label: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, label))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$label timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$label I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$label failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The two readers passed for status and message return null for every response, so
        // unwrapEnvelope gets no status or message from a retrieve reply; only the payload reader
        // supplies data.
        return result.unwrapEnvelope(
            "CatalogNetwork", "retrieve",
            ::noRetrieveStatus, ::noRetrieveMessage, { it.payload },
        )
    }

    // Sends the catalog delete request with an idempotency key, reads and decodes
    // the response body, and maps every failure to an error result.

    override suspend fun deleteAsync(request: DeleteCatalogRequest): Result<CatalogResponse> =
        run {
            // Key and decoder are taken inside run, once per call. Unlike the other async methods,
            // the whole run result goes through failOnErrorEnvelope, and the full CatalogResponse
            // is returned rather than an unwrapped payload.
            val requestIdempotencyKey = IdempotencyKey.fresh()
            val decoder = decoder
            try {
                // The endpoint lookup sits inside the try, so a throw here ends in the final
                // Throwable catch as network_error.
                val rawDeleteUrl = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/catalog/",
                    "DELETE"
                )
                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(rawDeleteUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", requestIdempotencyKey)
                    setBody(request)
                }
                val statusCode = response.status.value
                val bodyResult = readCappedResponseBody(response, "CatalogNetwork", "delete")
                val bodyError = bodyResult.exceptionOrNull()
                // A read failure is returned unchanged, so the else branch can call getOrThrow
                // knowing the Result holds text.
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
                                httpCode = statusCode
                            )
                        )
                    } else {
                        try {
                            // Decoded as CatalogResponse even for a delete; this decoded envelope
                            // is what the caller ultimately receives.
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
                                    httpCode = statusCode
                                )
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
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
                        message = error.message ?: "Request timed out"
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
                // Last catch: any remaining Throwable becomes network_error, so run always hands a
                // Result to failOnErrorEnvelope.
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


    /**
     * Posts the share request with a fresh idempotency key, decodes the reply
     * and unwraps its envelope into the shared catalog.
     */
    override suspend fun shareAsync(request: ShareCatalogRequest): Result<Catalog> {
        // Mirrors the deprecated share, but returns the unwrapped Catalog through unwrapEnvelope
        // instead of passing a nullable value to a callback.
        val decoder = decoder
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
            // fold keeps read errors apart. onFailure returns them unchanged, and onSuccess
            // classifies the reply in the when below.
            response.readCappedResponseBody("CatalogNetwork", "share").fold(
                onSuccess = { body ->
                    when {
                        // Branch order matters: status is tested first, so a 500 with a blank body
                        // goes to apiErrorForErrorBody. empty_response applies only to a 2xx
                        // reply.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e("CatalogNetwork", "share: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e("CatalogNetwork", "share: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpCode = status,
                                )
                            )
                        }
                        else -> {
                            try {
                                // Decoding runs only for a non-blank 2xx body. An Exception here
                                // becomes decode_error carrying that status, for example 200.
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
                                        httpCode = status,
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
        // Both success and failure go through unwrapEnvelope, with status, message and payload
        // readers written as lambdas.
        return raw.unwrapEnvelope(
            "CatalogNetwork", "share",
            { it.status }, { it.message }, { it.payload },
        )
    }

    /**
     * Catalog HTTP implementation of [ICatalogNetwork]. Koin-injected; reached via [shared].
     */

    // MARK: - Product catalogs

    /**
     * Unshares a catalog: POSTs [request] with a fresh `Idempotency-Key` and maps
     * every outcome (success, HTTP error, decode failure, transport failure) into
     * a result that is then unwrapped from the response envelope.
     */
    override suspend fun unshareAsync(request: UnshareCatalogRequest): Result<Catalog> {
        val tag = "CatalogNetwork"
        val operation = "unshare"
        val key = IdempotencyKey.fresh()
        val catDecoder = decoder

        // run lets the read, status and blank checks leave early with return@run. The Result it
        // yields, success or failure, is then unwrapped at the end.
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
                // getOrElse is inline, so return@run ends the run block with the read failure
                // before any status check happens.
                val bodyText = bodyResult.getOrElse { return@run Result.failure(it) }

                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($statusValue)")
                    return@run Result.failure(apiErrorForErrorBody(statusValue, bodyText))
                }
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusValue,
                    ))
                }

                try {
                    // The target type comes from the declared CatalogResponse, so the reified
                    // decodeFromString uses that class's serializer.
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
                        httpCode = statusValue,
                    ))
                }
            } catch (e: CancellationException) {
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

        // Uses the companion's private mapper functions by reference instead of lambdas. They read
        // status, message and payload from the CatalogResponse, just as the other methods' lambdas
        // do.
        return result.unwrapEnvelope(
            tag, operation,
            ::unshareStatus,
            ::unshareMessage,
            ::unshareCatalog,
        )
    }

    // This part of CatalogNetwork holds the public lookup by share token. publicRouteFor is
    // declared below; the status/message mappers are the top-level lambdas at the end of the file.

    override suspend fun publicByTokenAsync(shareToken: String): Result<PublicCatalog> {
        val tag = "CatalogNetwork"
        val op = "publicByToken"
        val json = decoder
        val raw: Result<PublicCatalogResponse> = try {
            // A GET to the route from publicRouteFor. Unlike the POST operations, it sends no
            // Idempotency-Key, content type or body, and the token travels only in the URL path.
            val response = client.get(publicRouteFor(shareToken))
            val status = response.status.value
            // The body is read before the status check, as elsewhere, so a non-2xx reply such as
            // 404 reaches apiErrorForErrorBody with its body text.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            // Decoded into PublicCatalogResponse. An Exception other than
                            // cancellation becomes decode_error with the 2xx status.
                            val parsed = json.decodeFromString<PublicCatalogResponse>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(parsed)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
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
        // PublicCatalogResponse gets status and message readers that return null, so only
        // publicByTokenPayload supplies data to unwrapEnvelope.
        return raw.unwrapEnvelope("CatalogNetwork", "publicByToken", ::noPublicCatalogStatus, ::noPublicCatalogMessage, ::publicByTokenPayload)
    }


    // region Private

    /** Internal domain entity instance'larini envelope olarak POST eder. idempotency üretir, decode eder. */
    private suspend inline fun <reified B> postEnvelope(
        jobName: String,
        name: String,
        request: B,
    ): Result<CatalogResponse> {
        // Repeats the send, read and decode path of the other methods with a key taken once per
        // call. It returns Result<CatalogResponse> directly, with no envelope step.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // name fills the second argument of getRestApiEndPointFor, the slot the other methods
            // fill with values such as "CREATE". jobName only labels logs and helper calls.
            client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", name),
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Ktor's setBody is reified, so the reified B of this inline function lets it see
                // the request's actual type rather than an erased one.
                setBody(request)
            }.let { rawResponse ->
                val statusCode = rawResponse.status.value
                val bodyResult = readCappedResponseBody(
                    rawResponse,
                    "CatalogNetwork",
                    jobName,
                )

                // let is inline, so return@let inside getOrElse ends the let block with the read
                // failure, and that value becomes the result of the try.
                val bodyText = bodyResult.getOrElse { return@let Result.failure<CatalogResponse>(it) }

                if (!rawResponse.status.isSuccess()) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: HTTP error ($statusCode)")
                    return@let Result.failure<CatalogResponse>(apiErrorForErrorBody(statusCode, bodyText))
                }

                if (bodyText.isBlank()) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: blank response body")
                    return@let Result.failure<CatalogResponse>(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode,
                        ),
                    )
                }

                // The success log is written only after decoding returns, so a decode throw skips
                // it and lands in the catch below.
                try {
                    Result.success(
                        decoder.decodeFromString<CatalogResponse>(bodyText).also {
                            SeldaroLogger.d("CatalogNetwork", "$jobName: success")
                        },
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: 2xx body failed to decode: ${error.message}", error)
                    Result.failure<CatalogResponse>(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${error.message}",
                            httpCode = statusCode,
                        ),
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is never turned into a failure
            // Result.
            throw cancellation
        } catch (error: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    error,
                    "CatalogNetwork",
                    jobName,
                ),
            )
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e("CatalogNetwork", "$jobName timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e("CatalogNetwork", "$jobName I/O error: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network I/O error", cause = error))
        } catch (error: Throwable) {
            SeldaroLogger.e("CatalogNetwork", "$jobName failed: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network request failed", cause = error))
        }
    }

    /** Public route for a share token; URL-encodes the token path segment. */
    private fun publicRouteFor(shareToken: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/public/catalog/", shareToken.encodeURLPathPart())

    // endregion
}

// Lambdas used by the async wrappers; each yields no value.
private fun noRetrieveStatus(response: RetrieveCatalogResponse): String? = null
/**
 * Passed with noRetrieveStatus to unwrapEnvelope in retrieveAsync; its argument is never read.
 */
private fun noRetrieveMessage(response: RetrieveCatalogResponse): String? = null
/**
 * Passed with noPublicCatalogMessage to unwrapEnvelope in publicByTokenAsync; neither function
 * reads its argument.
 */
private fun noPublicCatalogStatus(response: PublicCatalogResponse): String? = null
private fun noPublicCatalogMessage(response: PublicCatalogResponse): String? = null
