/*
 * Sends booking requests to the server as JSON POSTs over a Ktor HttpClient and turns each reply
 * into a Result. Each *Async method gets a new key from IdempotencyKey.fresh(), asks SeldaroConfig
 * for the endpoint built from the booking base path and an operation suffix, and posts the request
 * with that key in a header. It then reads the body through readCappedResponseBody and sorts the
 * reply into one of four cases: HTTP error, blank body, decode failure or decoded value. Thrown
 * exceptions become ApiError timeout or network failures, except CancellationException, which is
 * rethrown. Every Result that is returned passes through failOnErrorEnvelope, and the callback
 * methods only run their *Async counterpart and hand the outcome to onResult.
 */
package com.seldaro.core.feature.booking.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json

// Booking network client. The deprecated callback-style calls below delegate to the
// suspend *Async versions and report a null result on failure.
internal class BookingNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), IBookingNetwork {

    companion object {
        private const val TAG = "BookingNetwork"

        /**
         * Looks the instance up in the global Koin container, so a BookingNetwork definition must
         * be registered before the first call; Koin's get throws when no definition matches.
         */
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get<BookingNetwork>()

        /**
         * Only completeAsync reads these named constants. The other methods write the same tag,
         * base path and header name as inline literals, so renaming a route or header means
         * changing both places to keep them in step.
         */
        private const val LOG_TAG: String = "BookingNetwork"
        private const val PATH_BOOKING: String = "/api/booking"
        private const val HEADER_IDEMPOTENCY_KEY: String = "Idempotency-Key"
        private const val SUFFIX_COMPLETE: String = "/complete"
    }

    /**
     * A failure of any kind, whether HTTP error, timeout or decode error, reaches onResult as
     * null, so the callback cannot tell the causes apart. If createAsync throws
     * CancellationException, onResult is never called.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(
        request: CreateBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        createAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * fold runs exactly one branch, so onResult is called once for each call that is not
     * cancelled, and the decoded BookingResponse is passed on unchanged.
     */
    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(
        request: RetrieveBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        retrieveAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * This is the only fold-based wrapper with a second callback argument. On success that
     * argument is null. On failure it carries the throwable's message, which can itself be null
     * when the ApiError was built without one.
     */
    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    override suspend fun retrieveAll(
        request: RetrieveAllBookingsRequest,
        onResult: (BookingListResponse?, String?) -> Unit
    ) {
        retrieveAllAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    /**
     * onResult is called directly inside this suspend function after updateAsync returns, so it
     * runs on the caller's coroutine once the whole HTTP exchange has finished.
     */
    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(
        request: UpdateBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        updateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * The callback receives a BookingOperationResponse rather than a BookingResponse, which
     * matches deleteAsync's result type. Any failure gives null.
     */
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(
        request: DeleteBookingRequest,
        onResult: (BookingOperationResponse?) -> Unit
    ) {
        deleteAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * On success onResult receives the decoded booking. It receives null for any failure,
     * including a failure that failOnErrorEnvelope makes out of a decoded reply.
     */
    @Deprecated("Use cancelAsync", ReplaceWith("cancelAsync(request)"))
    override suspend fun cancel(
        request: CancelBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        cancelAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * Follows the same contract as cancel: the value on success and null otherwise. The new key
     * that rescheduleAsync creates is never exposed to the caller.
     */
    @Deprecated("Use rescheduleAsync", ReplaceWith("rescheduleAsync(request)"))
    override suspend fun reschedule(
        request: RescheduleBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        rescheduleAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * The decoded TimeSlotListResponse is passed through unchanged, and an empty or undecodable
     * slot reply arrives as null.
     */
    @Deprecated("Use getAvailableSlotsAsync", ReplaceWith("getAvailableSlotsAsync(request)"))
    override suspend fun getAvailableSlots(
        request: AvailableSlotsRequest,
        onResult: (TimeSlotListResponse?) -> Unit
    ) {
        getAvailableSlotsAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    /**
     * Mirrors getAvailableSlots but delegates to getProviderSlotsAsync, so the two wrappers differ
     * only in the request type and the endpoint suffix used underneath.
     */
    @Deprecated("Use getProviderSlotsAsync", ReplaceWith("getProviderSlotsAsync(request)"))
    override suspend fun getProviderSlots(
        request: ProviderSlotsRequest,
        onResult: (TimeSlotListResponse?) -> Unit
    ) {
        getProviderSlotsAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }


    /**
     * getOrNull gives the same outcome as the fold used by the wrappers above: the value on
     * success and null on any failure.
     */
    @Deprecated("Use confirmAsync", ReplaceWith("confirmAsync(request)"))
    override suspend fun confirm(
        request: ConfirmBookingRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        onResult(confirmAsync(request).getOrNull())
    }

    /**
     * Like confirm, this collapses every failure of completeAsync to null through getOrNull.
     */
    @Deprecated("Use completeAsync", ReplaceWith("completeAsync(request)"))
    override suspend fun complete(request: CompleteBookingRequest, onResult: (BookingResponse?) -> Unit) {
        onResult(completeAsync(request).getOrNull())
    }

    /**
     * Passes startServiceAsync's value or null to onResult. A cancellation escapes before onResult
     * runs.
     */
    @Deprecated("Use startServiceAsync", ReplaceWith("startServiceAsync(request)"))
    override suspend fun startService(
        request: StartServiceRequest,
        onResult: (BookingResponse?) -> Unit
    ) {
        onResult(startServiceAsync(request).getOrNull())
    }


    /**
     * Builds the Result in two stages. The try expression yields either a decoded BookingResponse
     * or an ApiError failure, and that value then goes through failOnErrorEnvelope. No exception
     * escapes except CancellationException.
     */
    override suspend fun createAsync(request: CreateBookingRequest): Result<BookingResponse> {
        // One key per call, sent as the Idempotency-Key header.
        val idemKey = IdempotencyKey.fresh()
        // decoder is inherited from BaseNetwork and is the Json instance that parses the reply
        // body.
        val json = decoder
        val tag = "BookingNetwork"
        val op = "create"
        val result: Result<BookingResponse> = try {
            // Resolving the endpoint inside the try means an exception from SeldaroConfig is
            // caught and mapped like a network failure instead of escaping the method.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/create")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // The status is read once, before the body, so every failure branch below reports the
            // same numeric code.
            val status = response.status.value
            // A failed body read goes straight to the onFailure branch and is returned as is,
            // before the status is checked. A non-2xx reply whose body cannot be read therefore
            // yields the read error, not an apiErrorForErrorBody result.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // isSuccess is true only for codes 200 through 299. For example, a 404
                        // reply lands here, and its body text goes to apiErrorForErrorBody
                        // together with 404.
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        // Only 2xx replies reach this branch. A 204 with no content, or a 200
                        // whose body is only spaces or newlines, fails here as empty_response
                        // carrying that status.
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // Decoding runs only on a non-blank 2xx body. A 200 reply with
                            // malformed JSON becomes decode_error carrying 200 instead of throwing
                            // out of the method.
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // CancellationException is itself an Exception, so it has to be
                            // rethrown here before the general Exception catch below would wrap it
                            // as a decode error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working. Without this catch, the Throwable
            // branch would turn a cancellation into a network_error failure.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for error statuses only when the client validates
            // responses. When it does, the status check inside the fold is never reached, and this
            // branch maps the error instead.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes before the IOException catch so that a timeout maps to
            // ApiError.Timeout rather than the generic network error. When the exception has no
            // message, the text falls back to "Request timed out".
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // This is the last resort for anything not matched above, such as a serialization
            // failure while the request body is built. It is reported as network_error, with a
            // fixed message when the throwable has none.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Gets every outcome, failures included, along with selectors that read the decoded status
        // and message fields.
        return result
            .failOnErrorEnvelope("BookingNetwork", "create", { it.status }, { it.message })
    }


    /**
     * Reads a single booking, yet it still posts a JSON body with its own new Idempotency-Key
     * rather than using a GET. The classification matches createAsync, and the endpoint suffix is
     * /retrieve.
     */
    override suspend fun retrieveAsync(request: RetrieveBookingRequest): Result<BookingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "retrieve"
        val tag = "BookingNetwork"
        val result: Result<BookingResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/retrieve")
            // post already uses the POST method. Assigning HttpMethod.Post and setting the URL
            // inside the block gives the same request as passing the URL to post.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The fold's result is the value of the try expression, so each branch has to produce
            // a Result. That is why the logging calls come before each Result.failure or
            // Result.success.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Cancellation must reach the caller untouched
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The tag and operation literals here must match the local values above so that envelope
        // failures are logged under the same names as the other outcomes.
        return result.failOnErrorEnvelope("BookingNetwork", "retrieve", { it.status }, { it.message })
    }


    /** Retrieve all bookings via `POST /api/booking/retrieve_all`. */
    override suspend fun retrieveAllAsync(request: RetrieveAllBookingsRequest): Result<BookingListResponse> {
        // The shape matches retrieveAsync, except that the reply decodes as BookingListResponse.
        // The deprecated retrieveAll is the only caller-facing wrapper that reports the failure
        // message.
        val idempotencyKey = IdempotencyKey.fresh()
        val json: Json = decoder
        val tag = "BookingNetwork"
        val operation = "retrieveAll"
        // outcome holds only transport and decode results; the envelope check is applied after the
        // try expression has finished.
        val outcome: Result<BookingListResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/retrieve_all")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", statusCode)
                        )
                    } else {
                        try {
                            // A list reply that is valid JSON but does not match
                            // BookingListResponse, for example one missing a required field, ends
                            // up as decode_error with the 2xx status.
                            val decoded = json.decodeFromString<BookingListResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    statusCode
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Passes the local tag and operation, which hold the same strings the other methods write
        // inline.
        return outcome.failOnErrorEnvelope(tag, operation, { it.status }, { it.message })
    }


    /**
     * Uses runCatching and a when expression in place of try and catch. The mapping of each
     * exception type matches the other methods.
     */
    override suspend fun updateAsync(request: UpdateBookingRequest): Result<BookingResponse> {
        // A fresh idempotency key is sent with every call.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val operation = "update"
        val tag = "BookingNetwork"

        // runCatching also catches CancellationException, including the one rethrown from the
        // decode catch below. The getOrElse at the end must therefore rethrow it before any other
        // mapping.
        return runCatching<Result<BookingResponse>> {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/update")

                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val statusCode = response.status.value

                // The labelled return leaves the runCatching lambda early with the read failure as
                // its value. That failure then skips getOrElse, which handles only exceptions
                // thrown inside the lambda.
                val rawBody = response.readCappedResponseBody(tag, operation)
                    .getOrElse { return@runCatching Result.failure(it) }

                // Non-2xx responses map to an ApiError built from the error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                    // Each early return yields a ready-made failure Result, so the HTTP and
                    // blank-body checks need no else branches.
                    return@runCatching Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }

                // Guard against blank/whitespace-only body.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@runCatching Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode,
                        )
                    )
                }

                try {
                    // Passes the serializer explicitly; the result is the same as the reified
                    // decodeFromString<BookingResponse> used in the other methods.
                    val result = decoder.decodeFromString(BookingResponse.serializer(), rawBody)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(result)
                } catch (e: CancellationException) {
                    // This rethrow does not leave the method directly, because runCatching catches
                    // it. The CancellationException branch of the when below is what finally
                    // rethrows it to the caller.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    ))
                }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    // The branches are checked top to bottom, in the same order as the catch
                    // clauses elsewhere, so a timeout that is also an IOException still maps to
                    // ApiError.Timeout.
                    Result.failure(apiErrorForResponseException(throwable, tag, operation))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(tag, "$operation timed out: ${throwable.message}", throwable)
                    Result.failure(ApiError.Timeout(
                        message = throwable.message ?: "Request timed out",
                        cause = throwable
                    ))
                }
                is IOException -> {
                    SeldaroLogger.e(tag, "$operation I/O error: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network(
                        code = "network_error",
                        message = throwable.message ?: "Network I/O error",
                        cause = throwable
                    ))
                }
                else -> {
                    SeldaroLogger.e(tag, "$operation failed: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network(
                        code = "network_error",
                        message = throwable.message ?: "Network request failed",
                        cause = throwable
                    ))
                }
            }
        }.failOnErrorEnvelope("BookingNetwork", "update", { it.status }, { it.message })
    }

    /**
     * Wire calls for the booking feature.
     *
     * An `Idempotency-Key`, fresh per call, is attached to `delete`.
     */


    override suspend fun deleteAsync(request: DeleteBookingRequest): Result<BookingOperationResponse> {
        // Deletes a booking. A successful reply decodes as BookingOperationResponse instead of
        // BookingResponse; otherwise the flow is the same as createAsync's.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "BookingNetwork"
        val op = "delete"
        val result: Result<BookingOperationResponse> = try {
            // The /delete suffix is combined with the booking base path by SeldaroConfig. The HTTP
            // verb stays POST, and the booking to delete is identified in the request body.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/delete")
            // Sent as POST with a JSON body.
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, tag, op).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        // An empty 2xx reply is a failure here as well, so the server has to
                        // return a JSON body even to acknowledge a deletion.
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingOperationResponse>(raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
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
        // Selects status and message from BookingOperationResponse, so that type must expose both
        // fields for this call to compile.
        return result.failOnErrorEnvelope("BookingNetwork", "delete", { it.status }, { it.message })
    }


    /**
     * The status check is written the other way round here, success first and the HTTP error
     * branch last. Every status still ends up in the same case as in createAsync.
     */
    override suspend fun cancelAsync(request: CancelBookingRequest): Result<BookingResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "BookingNetwork"
        val operation = "cancel"
        val result: Result<BookingResponse> = try {
            // httpClient is only a local name for the injected client; the constructor default is
            // seldaroClient.
            val httpClient = client
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/cancel")
            val response = httpClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Uses the extension form of readCappedResponseBody, which takes the same tag and
            // operation as the two-argument call used elsewhere.
            response.readCappedResponseBody(logTag, operation).fold(
                onSuccess = { raw ->
                    if (response.status.isSuccess()) {
                        // The blank check sits inside the success branch, so a blank body with an
                        // error status still goes to apiErrorForErrorBody. For example, a 500 with
                        // an empty body is reported as an HTTP error, not as empty_response.
                        if (raw.isBlank()) {
                            SeldaroLogger.e(logTag, "$operation: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        } else {
                            try {
                                val parsed = json.decodeFromString<BookingResponse>(raw)
                                SeldaroLogger.d(logTag, "$operation: success")
                                Result.success(parsed)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                                )
                            }
                        }
                    } else {
                        // Every non-2xx status reaches this branch, including 3xx codes that the
                        // client did not follow.
                        SeldaroLogger.e(logTag, "$operation: HTTP error (${status})")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Uses the local tag and operation, whose values equal the literals used by the other
        // methods.
        return result.failOnErrorEnvelope(logTag, operation, { it.status }, { it.message })
    }


    /**
     * Same pipeline as createAsync, but the tag and operation are written inline as literals at
     * each log and helper call, so all of them must be changed together.
     */
    override suspend fun rescheduleAsync(request: RescheduleBookingRequest): Result<BookingResponse> {
        // A reschedule changes the booking, so each call carries its own fresh
        // `Idempotency-Key`.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<BookingResponse> = try {
            // The endpoint is resolved inline inside the try, so an exception from SeldaroConfig
            // is still caught by the Throwable branch.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/reschedule")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, "BookingNetwork", "reschedule").fold(
                onSuccess = { body ->
                    when {
                        // The when branches are tested in order, so a non-2xx status is reported
                        // before the blank-body check. For example, a 503 with an empty body
                        // becomes an apiErrorForErrorBody failure for 503.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e("BookingNetwork", "reschedule: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e("BookingNetwork", "reschedule: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d("BookingNetwork", "reschedule: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("BookingNetwork", "reschedule: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Calls the extension form of apiErrorForResponseException; the arguments match the
            // positional form used elsewhere.
            Result.failure(e.apiErrorForResponseException("BookingNetwork", "reschedule"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("BookingNetwork", "reschedule timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("BookingNetwork", "reschedule I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("BookingNetwork", "reschedule failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        return result.failOnErrorEnvelope("BookingNetwork", "reschedule", { it.status }, { it.message })
    }


    /**
     * Asks for open time slots and decodes a TimeSlotListResponse. The request body is posted as
     * JSON with a new key, like every other call here.
     */
    override suspend fun getAvailableSlotsAsync(request: AvailableSlotsRequest): Result<TimeSlotListResponse> {
        val tag = "BookingNetwork"
        val operation = "getAvailableSlots"
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val result: Result<TimeSlotListResponse> = try {
            // run makes the block an expression, so return@run can end it early with a failure
            // value. Exceptions that escape the block still reach the catch clauses below.
            run {
                val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/available_slots")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // A failed read leaves the run block at once through return@run, so the status and
                // blank checks below only ever see a body that was read successfully.
                val body = response.readCappedResponseBody(tag, operation).getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(
                        apiErrorForErrorBody(status, body)
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    // Decodes with the serializer passed explicitly. A 2xx reply that is not a
                    // valid slot list ends up as decode_error carrying that 2xx code.
                    val decoded = decoder.decodeFromString(
                        TimeSlotListResponse.serializer(),
                        body,
                    )
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx still goes through failOnErrorEnvelope with its status and message fields,
        // so success here can become a failure.
        return result.failOnErrorEnvelope(
            "BookingNetwork",
            "getAvailableSlots",
            { it.status },
            { it.message }
        )
    }


    /**
     * Fetches a provider's slots. Instead of using fold, it splits the body result by hand: it
     * checks exceptionOrNull first and only then reads the value.
     */
    override suspend fun getProviderSlotsAsync(
        request: ProviderSlotsRequest,
    ): Result<TimeSlotListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "BookingNetwork"
        val name = "getProviderSlots"
        val result: Result<TimeSlotListResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/provider_slots")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body result is tested before the status, so a read failure is returned unchanged
            // even when the status is not 2xx.
            val bodyResult = readCappedResponseBody(response, tag, name)
            // A failure while reading the body is passed through unchanged.
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                // getOrThrow cannot throw here, because bodyError was null and the Result
                // therefore holds a value.
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$name: HTTP error ($status)")
                    // For a non-2xx reply, the body text read above, possibly empty, is handed to
                    // apiErrorForErrorBody together with the status.
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$name: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<TimeSlotListResponse>(body)
                        SeldaroLogger.d(tag, "$name: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$name: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Runs on every result, including a decoded success, with the response's status and message
        // as error text.
        return result.failOnErrorEnvelope(
            "BookingNetwork",
            "getProviderSlots",
            { it.status },
            { it.message },
        )
    }

    // MARK: - BookingNetwork

    /**
     * Booking REST client built on the [BaseNetwork] helpers.
     *
     * Minimal flow (Booking feature):
     * - confirmAsync() ~ POST to the `/api/booking` `/confirm` endpoint with JSON body and Idempotency-Key
     */

    // MARK: - Confirm (async)

    override suspend fun confirmAsync(request: ConfirmBookingRequest): Result<BookingResponse> {
        // Confirms a booking. The only difference in structure is that the status lives in a
        // mutable local declared outside the try.
        val operation = "confirm"
        val tag = "BookingNetwork"

        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        // Starts at 0 and is assigned as soon as the response arrives. It is read only inside the
        // body branches, which run after that assignment, so the 0 never reaches an ApiError.
        var statusCode = 0
        val value: Result<BookingResponse> = try {
            val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/confirm")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // This assignment comes before the body read, so every branch of the fold sees the
            // real status code.
            statusCode = resp.status.value
            val bodyResult = resp.readCappedResponseBody(tag, operation)
            bodyResult.fold(
                onSuccess = { txt ->
                    if (!resp.status.isSuccess()) {
                        // Copies the status into a local so that the log message and the error
                        // mapping use the same value.
                        val code = statusCode
                        val msg = "$operation: HTTP error ($code)"
                        SeldaroLogger.e(tag, msg)
                        Result.failure(apiErrorForErrorBody(code, txt))
                    } else if (txt.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingResponse>(txt)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) }
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, operation))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${te.message}", te)
            // Named arguments let cause come before message here; the resulting Timeout holds the
            // same values as in the other methods.
            Result.failure(ApiError.Timeout(cause = te, message = te.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (other: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${other.message}", other)
            Result.failure(ApiError.Network("network_error", other.message ?: "Network request failed", other))
        }

        // A successful response whose envelope reports an error still becomes a failure.
        return value.failOnErrorEnvelope(
            tag,
            operation,
            { it.status },
            { it.message }
        )
    }


    /**
     * Completes a booking asynchronously.
     *
     * A fresh idempotency key is attached to each call.
     *
     * @param request booking payload to send to the completion endpoint
     * @return on success, [Result.success] with the decoded [BookingResponse];
     *         otherwise [Result.failure], usually with an [ApiError]. A response
     *         carrying an inline error envelope also fails
     */
    override suspend fun completeAsync(request: CompleteBookingRequest): Result<BookingResponse> {
        // This is the only method that uses the companion constants for the log tag, the base
        // path, the endpoint suffix and the header name. The values are the same as the literals
        // elsewhere.
        val idempotencyKey = IdempotencyKey.fresh()
        val json: Json = decoder
        // LOG_TAG and the literal "BookingNetwork" used by the other methods are equal, so log
        // output is grouped the same way.
        val tag = LOG_TAG
        val operation = "complete"
        val outcome: Result<BookingResponse> = try {
            val response = client.post {
                method = HttpMethod.Post
                // The endpoint is resolved inside the request builder, but still within the try,
                // so an exception from SeldaroConfig is mapped like any other failure.
                url(SeldaroConfig.shared().getRestApiEndPointFor(PATH_BOOKING, SUFFIX_COMPLETE))
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        // The when order puts HTTP errors first, then blank bodies, then decoding,
                        // so each reply falls into exactly one case.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Passes LOG_TAG with a literal operation name that equals the local operation value.
        return outcome.failOnErrorEnvelope(LOG_TAG, "complete", { it.status }, { it.message })
    }

    /**
     * Network layer for the Booking feature.
     *
     * Uses Ktor + kotlinx.serialization for HTTP, driven by
     * [SeldaroConfig] for endpoint resolution. Methods are `suspend` (structured
     * concurrency); call them from a coroutine.
     *
     * **Contract.** Every method returns `Result<T>` and does not throw except on
     * cancellation. Failures (HTTP errors, empty/undecodable bodies,
     * timeouts, I/O errors) are mapped to a typed [ApiError] into a
     * `Result.failure`. Cancellation ([CancellationException]) is re-thrown so
     * coroutine structured concurrency is preserved.
     */

    override suspend fun startServiceAsync(request: StartServiceRequest): Result<BookingResponse> {
        // Starts a booked service and follows the same pipeline as createAsync, with the
        // /start_service suffix and a BookingResponse reply.
        val idempotencyKey = IdempotencyKey.fresh()
        // this.decoder reads the inherited property, and the local copy with the same name shadows
        // it for the rest of the method.
        val decoder = this.decoder
        val tag = "BookingNetwork"
        val operation = "startService"
        val raw: Result<BookingResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/booking",
                "/start_service",
            )

            val response = client.post {
                method = HttpMethod.Post
                // Sets the endpoint resolved above on the request builder, the same as passing it
                // to post.
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read, so every branch of the fold reports
            // the same status code.
            val status = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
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
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check here decides whether a decoded 2xx reply from start_service finally
        // counts as success.
        return raw.failOnErrorEnvelope("BookingNetwork", "startService", { it.status }, { it.message })
    }
}
