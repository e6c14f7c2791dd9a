/*
 * Sends attendee create, bulk-create, update, retrieve, list-by-gathering and delete calls as JSON
 * POSTs, and turns each outcome into a Kotlin Result instead of throwing. Every suspend method
 * follows the same path. It may attach a fresh idempotency key, posts to a route built from the
 * shared config, and reads a size-capped body. It then classifies the outcome by read failure,
 * HTTP status, blankness and decode success, maps thrown exceptions to ApiError kinds, and passes
 * the result through failOnErrorEnvelope. Only coroutine cancellation escapes as an exception. The
 * deprecated callback methods launch the suspend versions on a private scope and give the caller a
 * nullable value or a Boolean, which drops the error detail.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * The HttpClient is a constructor parameter with seldaroClient as its default, so a different
 * client can be supplied; all six calls share whichever one is given.
 */
class AttendeeNetwork(
    private val client: HttpClient = seldaroClient
) {
    /**
     * Response decoding uses AppJson's shared Json instance, so handling of unknown keys or
     * lenient input follows that configuration rather than anything set in this class.
     */
    private val json: Json = AppJson.json

    /** Scope for Java callback API */
    private val scope = gatheringCallbackScope(TAG)

    /**
     * Every endpoint shares the "/api/attendee" base; the suffix, for example "/create", is passed
     * with it to getRestApiEndPointFor to form the full URL.
     */
    private fun route(suffix: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/attendee", suffix)

    /**
     * Creates one attendee. The Result holds a value only when the body is read, the status is
     * 2xx, the body is non-blank and it decodes as AttendeeResponse; that value then still goes
     * through failOnErrorEnvelope.
     */
    suspend fun createAsync(request: CreateAttendeeRequest): Result<AttendeeResponse> {
        // The key is generated once, before and outside the try, so an exception from fresh() is
        // not converted to a Result. It can be null, and then no Idempotency-Key header is sent.
        val rid = IdempotencyKey.fresh()
        // The whole try expression, every failure branch included, is the receiver of
        // failOnErrorEnvelope, which is given accessors for the response's status and message.
        // Because that call sits outside the try, anything it throws is not caught by the handlers
        // here.
        return try {
            val response = client.post(route("/create")) {
                contentType(ContentType.Application.Json)
                rid?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status is checked so that error bodies from non-2xx
            // responses are available to apiErrorForErrorBody. The helper yields a Result whose
            // value is the text, or whose exception says why reading failed.
            val body = readCappedResponseBody(response, TAG, "create")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                // A failed read has no text, so its exception is returned as the failure. The !!
                // relies on a failed Result always carrying an exception.
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    val decoded = json.decodeFromString(AttendeeResponse.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "create: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            // java.util.concurrent.CancellationException is the JVM type behind coroutine
            // cancellation. Rethrowing it keeps a cancelled caller from carrying on with a failure
            // Result as if the call had merely failed.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for non-2xx statuses when the client validates
            // responses. In that case the status branch above is never reached, and the shared
            // mapper builds the ApiError from the exception instead.
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            // This handler stays above the IOException handler because Ktor's
            // HttpRequestTimeoutException is an IOException on the JVM. Reordering them would
            // report timeouts as network_error.
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection resets, DNS failures and similar I/O faults map to ApiError.Network with
            // code "network_error". A null exception message falls back to "Network I/O error".
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // This catch-all takes everything else, Errors included, so the method reports it as a
            // failure instead of throwing. It shares the network_error code with I/O faults and
            // differs only in the fallback message.
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "create", { it.status }, { it.message })
    }

    /**
     * Same flow as createAsync, but it sends a BulkCreateAttendeesRequest to "/bulk-create", and a
     * 2xx body must decode as AttendeeListResponse.
     */
    suspend fun bulkCreateAsync(request: BulkCreateAttendeesRequest): Result<AttendeeListResponse> {
        val rid = IdempotencyKey.fresh()
        return try {
            val response = client.post(route("/bulk-create")) {
                contentType(ContentType.Application.Json)
                rid?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val code = response.status.value
            // The "bulkCreate" label passed here and to the mappers tags log lines, so each log
            // entry names the operation that produced it.
            val body = readCappedResponseBody(response, TAG, "bulkCreate")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "bulkCreate: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "bulkCreate: blank response body")
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    val decoded = json.decodeFromString(AttendeeListResponse.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "bulkCreate: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "bulkCreate: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "bulkCreate"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "bulkCreate timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "bulkCreate I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "bulkCreate failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "bulkCreate", { it.status }, { it.message })
    }

    /**
     * Updates an attendee and decodes the 2xx body as AttendeeResponse, exactly as createAsync
     * does.
     */
    suspend fun updateAsync(request: UpdateAttendeeRequest): Result<AttendeeResponse> {
        // Each call draws a new key, so calling updateAsync twice with the same request sends two
        // different Idempotency-Key values.
        val rid = IdempotencyKey.fresh()
        return try {
            val response = client.post(route("/update")) {
                contentType(ContentType.Application.Json)
                rid?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, TAG, "update")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    val decoded = json.decodeFromString(AttendeeResponse.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "update: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "update", { it.status }, { it.message })
    }

    /**
     * A read-only lookup. Unlike the three writes above, it sends no Idempotency-Key header. The
     * id travels in a RetrieveByIdRequest JSON body rather than in the URL, as every call in this
     * class is a POST.
     */
    suspend fun retrieveAsync(attendeeId: String): Result<AttendeeResponse> =
        try {
            val response = client.post(route("/retrieve")) {
                contentType(ContentType.Application.Json)
                setBody(RetrieveByIdRequest(attendeeId))
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, TAG, "retrieve")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    // A 2xx body that decodes to some other shape still fails here with
                    // decode_error, not with a missing-record error.
                    val decoded = json.decodeFromString(AttendeeResponse.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "retrieve: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "retrieve", { it.status }, { it.message })

    /**
     * Lists a gathering's attendees by posting a RetrieveByGatheringIdRequest to "/gathering". It
     * also sends no idempotency key, and a 2xx body must decode as AttendeeListResponse.
     */
    suspend fun byGatheringAsync(gatheringId: String): Result<AttendeeListResponse> =
        try {
            val response = client.post(route("/gathering")) {
                contentType(ContentType.Application.Json)
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, TAG, "byGathering")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "byGathering: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "byGathering: blank response body")
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    val decoded = json.decodeFromString(AttendeeListResponse.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "byGathering: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "byGathering: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "byGathering"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "byGathering timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "byGathering I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "byGathering failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "byGathering", { it.status }, { it.message })

    /**
     * Deletes by id with a fresh idempotency key. The 2xx body is decoded as GatheringAck only to
     * check it and pass it through failOnErrorEnvelope, and then it is discarded.
     */
    suspend fun deleteAsync(attendeeId: String): Result<Unit> {
        val rid = IdempotencyKey.fresh()
        // The outer parentheses make map { Unit } apply after failOnErrorEnvelope, so the envelope
        // check still sees the GatheringAck's status and message before the value is dropped.
        // Failures pass through map unchanged.
        return (try {
            val response = client.post(route("/delete")) {
                contentType(ContentType.Application.Json)
                rid?.let { header("Idempotency-Key", it) }
                setBody(DeleteByIdRequest(attendeeId))
            }
            val code = response.status.value
            val body = readCappedResponseBody(response, TAG, "delete")
            val bodyStr = body.getOrNull()

            if (bodyStr == null) {
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, bodyStr))
            } else if (bodyStr.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                // A blank 2xx body still fails here, so a delete answered with 204 and no content
                // yields empty_response rather than success.
                Result.failure(ApiError.Server(httpCode = code, code = "empty_response", message = "Server returned empty response"))
            } else {
                try {
                    val decoded = json.decodeFromString(GatheringAck.serializer(), bodyStr)
                    SeldaroLogger.d(TAG, "delete: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(httpCode = code, code = "decode_error", message = "Response could not be decoded: ${e.message}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message })).map { Unit }
    }

    // region Java callbacks

    /** @deprecated Use [createAsync]. */
    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    fun create(request: CreateAttendeeRequest, onResult: (AttendeeResponse?) -> Unit) {
        // getOrNull turns every failure into null, whether timeout, HTTP error or decode error, so
        // Java callers cannot tell why a call failed. The callback runs later, from a coroutine on
        // the private scope, after create has already returned.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /** @deprecated Use [bulkCreateAsync]. */
    @Deprecated("Use bulkCreateAsync(request): Result", ReplaceWith("bulkCreateAsync(request)"))
    fun bulkCreate(request: BulkCreateAttendeesRequest, onResult: (AttendeeListResponse?) -> Unit) {
        // Same null-on-failure contract as create; a list is delivered only when the whole bulk
        // response decoded.
        scope.launch { onResult(bulkCreateAsync(request).getOrNull()) }
    }

    /** @deprecated Use [updateAsync]. */
    @Deprecated("Use updateAsync(request): Result", ReplaceWith("updateAsync(request)"))
    fun update(request: UpdateAttendeeRequest, onResult: (AttendeeResponse?) -> Unit) {
        // Failure detail is lost the same way here; null means the update Result was a failure of
        // any kind.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /** @deprecated Use [retrieveAsync]. */
    @Deprecated("Use retrieveAsync(attendeeId): Result", ReplaceWith("retrieveAsync(attendeeId)"))
    fun retrieve(attendeeId: String, onResult: (AttendeeResponse?) -> Unit) {
        // A null here can mean an HTTP error, a decode failure or a network fault, not only a
        // missing attendee.
        scope.launch { onResult(retrieveAsync(attendeeId).getOrNull()) }
    }

    /** @deprecated Use [byGatheringAsync]. */
    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    fun byGathering(gatheringId: String, onResult: (AttendeeListResponse?) -> Unit) {
        // A null here is any failure, while a successful but empty AttendeeListResponse is passed
        // through as a value.
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    /** @deprecated Use [deleteAsync]. */
    @Deprecated("Use deleteAsync(attendeeId): Result", ReplaceWith("deleteAsync(attendeeId)"))
    fun delete(attendeeId: String, onResult: (Boolean) -> Unit) {
        // Only isSuccess reaches the callback. It is true after a decoded GatheringAck that
        // survives failOnErrorEnvelope, and false for any failure.
        scope.launch { onResult(deleteAsync(attendeeId).isSuccess) }
    }

    // endregion

    companion object {
        /**
         * TAG labels log lines and is passed to the body reader, both error mappers and the
         * callback scope.
         */
        private const val TAG = "AttendeeNetwork"

        /**
         * Resolves the instance from the global Koin container. Koin throws if no AttendeeNetwork
         * definition is registered, and whether repeated calls return the same object depends on
         * that definition.
         */
        fun shared(): AttendeeNetwork = KoinPlatform.getKoin().get<AttendeeNetwork>()
    }
}
