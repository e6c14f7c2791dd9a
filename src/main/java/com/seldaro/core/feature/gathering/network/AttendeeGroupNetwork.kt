/*
 * Sends attendee group requests (create, update, list by gathering, delete, add members, remove
 * members) as JSON POSTs to routes under the attendee group base path and returns each outcome as
 * a Result. Each suspend method runs the same steps: build the URL with route, attach an
 * Idempotency-Key header on mutating calls, read the body through a size-capped reader, sort the
 * reply by status, blankness and decode success, map thrown exceptions to ApiError kinds, and
 * finally pass the result through failOnErrorEnvelope. Coroutine cancellation is rethrown at every
 * catch site instead of becoming a failure. The deprecated callback methods launch the matching
 * suspend method on this instance's scope and reduce its Result to a nullable value or a Boolean,
 * so callers lose the error detail.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Attendee group API client: suspend functions returning [Result], plus deprecated callback wrappers.
 */
public class AttendeeGroupNetwork(
    private val client: HttpClient = seldaroClient,
) {

    /**
     * shared() resolves the instance from the SeldaroKoin container, so it returns whatever
     * instance is registered there, not one built directly with a different HttpClient.
     */
    public companion object  {
        /**
         * TAG labels every log line from this class and also names the callback scope, so changing
         * it affects both.
         */
        private const val TAG = "AttendeeGroupNetwork"
        public fun shared(): AttendeeGroupNetwork = SeldaroKoin.get()
    }

    /**
     * All response decoding uses the app-wide AppJson configuration, so decoding settings come
     * from there rather than from this class.
     */
    private val json: Json = AppJson.json
    /**
     * Only the deprecated callback methods use this scope, and each call launches one coroutine in
     * it. The thread that onResult runs on depends on how gatheringCallbackScope builds the scope.
     */
    private val scope: CoroutineScope = gatheringCallbackScope(TAG)

    /**
     * Joins the attendee-group base path with a sub-path through the configured REST endpoint, as
     * in route("/create") for the create call, and is evaluated anew inside every request.
     */
    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/attendee-group", path)

    // ====================== CREATE GROUP ======================

    public suspend fun createAsync(request: CreateAttendeeGroupRequest?): Result<AttendeeGroupResponse> {
        // op names the operation in log messages and is handed to the helpers that read the body,
        // map errors and check the envelope.
        val op = "create"
        // The key is created once per invocation, before the try, so it stays fixed for this
        // request. fresh() may return null, and the ?.let below then leaves the header off
        // entirely.
        val idempotencyKey = IdempotencyKey.fresh()
        // Every branch inside the try and every catch clause yields a Result, so only cancellation
        // escapes before the envelope check at the end.
        val result: Result<AttendeeGroupResponse> = try {
            val url = route("/create")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                // The nullable request is passed as is. The json field above is not involved here,
                // so request encoding is left to the client.
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked so that error replies can still be
            // handed to apiErrorForErrorBody. readCappedResponseBody reports problems as a Result
            // rather than throwing.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            // The read failure is returned from inside the try, so it skips every catch clause and
            // is not logged in this method.
            if (readFailure != null) {
                // Body read failures are passed through unchanged
                Result.failure(readFailure)
            } else {
                // getOrThrow cannot throw at this point because the failure case was handled just
                // above.
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // goes to apiErrorForErrorBody. For example, a 503 with no body yields whatever
                // that helper builds for 503.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    // Reached only for a 2xx whose body is empty or whitespace, such as a 204. It
                    // becomes an empty_response server error that keeps that status, because a
                    // body is required for decoding.
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        // The success log sits in also, after decodeFromString returns, so a
                        // decode exception never logs success.
                        Result.success(
                            json.decodeFromString<AttendeeGroupResponse>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        // Rethrowing stops the Exception clause below from reporting cancellation
                        // as a decode_error. On the JVM, kotlinx's CancellationException is this
                        // same java.util.concurrent type.
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that does not match AttendeeGroupResponse ends here. The
                        // exception message goes into the error text, and the HTTP status (for
                        // example 200) is kept, so the result reads as a server error rather than
                        // a transport error.
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // This clause must stay first, because the final Throwable clause would otherwise turn
            // cancellation into a network_error Result and hide it from the caller.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws on non-2xx statuses through Ktor's response
            // validation. Mapping and logging are left to apiErrorForResponseException, and this
            // clause logs nothing itself.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException and Throwable clauses so that a request timeout maps
            // to ApiError.Timeout instead of a generic network error.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become network_error. A fallback
            // message is used when the exception has none.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catch-all for anything else thrown inside the try, including unexpected runtime
            // errors. These are also labelled network_error, so that code alone does not prove an
            // I/O problem.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The result goes to failOnErrorEnvelope, and the two lambdas pick out the decoded
        // response's status and message fields for it to examine.
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    // ====================== UPDATE GROUP ======================

    public suspend fun updateAsync(request: UpdateAttendeeGroupRequest?): Result<AttendeeGroupResponse> {
        // This is the same pipeline as createAsync, aimed at /update and decoding into
        // AttendeeGroupResponse. The whole pipeline is repeated in each of the six suspend
        // methods, so a change to error mapping has to be made in all of them.
        val op = "update"
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<AttendeeGroupResponse> = try {
            val url = route("/update")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            if (readFailure != null) {
                // As in createAsync, this read failure is returned without logging and bypasses
                // the catch clauses.
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString<AttendeeGroupResponse>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException, timeout, I/O and catch-all clauses follow the same order as
            // createAsync, and that order decides which ApiError kind a failure gets.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    // ====================== BY GATHERING ======================

    public suspend fun byGatheringAsync(gatheringId: String): Result<AttendeeGroupListResponse> {
        // Unlike the other five methods, this read call sends no Idempotency-Key header. The
        // gathering id travels in a RetrieveByGatheringIdRequest body rather than in the URL.
        val op = "byGathering"
        val result: Result<AttendeeGroupListResponse> = try {
            val url = route("/gathering")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                // The id is sent exactly as given, and an empty string is not rejected on the
                // client side.
                setBody(RetrieveByGatheringIdRequest(gatheringId))
            }
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    // A blank 2xx fails here with empty_response instead of producing an empty
                    // list, so callers cannot read an empty body as "no groups".
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString<AttendeeGroupListResponse>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    // ====================== DELETE GROUP ======================

    public suspend fun deleteAsync(groupId: String): Result<Unit> {
        // The server's acknowledgement is decoded as GatheringAck only so the envelope check can
        // run. The public result carries no data.
        val op = "delete"
        val idempotencyKey = IdempotencyKey.fresh()
        // The result is typed as GatheringAck rather than Unit so the envelope lambdas can read
        // its status and message before the value is discarded.
        val result: Result<GatheringAck> = try {
            val url = route("/delete")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                // The request body carries only the group id, wrapped in
                // DeleteAttendeeGroupRequest.
                setBody(DeleteAttendeeGroupRequest(groupId))
            }
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    // Even for a delete, a blank 2xx counts as a failure, because an ack body is
                    // needed for decoding.
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString<GatheringAck>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // map { Unit } runs after the envelope check. A failure stays a failure with its exception
        // intact, and only a passing ack becomes Result.success(Unit).
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message }).map { Unit }
    }

    // ====================== ADD MEMBERS ======================

    public suspend fun addMembersAsync(request: ModifyGroupMembersRequest?): Result<AttendeeGroupResponse> {
        // Posts the ModifyGroupMembersRequest to /add-members and returns the group response
        // decoded from the reply.
        val op = "addMembers"
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<AttendeeGroupResponse> = try {
            val url = route("/add-members")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                // The nullable request is forwarded without any check, as in create and update.
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString<AttendeeGroupResponse>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    // ====================== REMOVE MEMBERS ======================

    public suspend fun removeMembersAsync(request: ModifyGroupMembersRequest?): Result<AttendeeGroupResponse> {
        // Uses the same request and response types as addMembersAsync. Only the route,
        // /remove-members, and the op label differ.
        val op = "removeMembers"
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<AttendeeGroupResponse> = try {
            val url = route("/remove-members")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                idempotencyKey?.let { header("Idempotency-Key", it) }
                setBody(request)
            }
            val statusCode = response.status.value
            // Same capped read as the other methods, so an oversized or unreadable reply fails the
            // same way here.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val readFailure = bodyResult.exceptionOrNull()

            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                } else {
                    try {
                        Result.success(
                            json.decodeFromString<AttendeeGroupResponse>(body).also {
                                SeldaroLogger.d(TAG, "$op: success")
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    // ====================== CALLBACK APIs (delegates to Async) ======================

    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    public fun create(request: CreateAttendeeGroupRequest, onResult: (AttendeeGroupResponse?) -> Unit): Unit {
        // launch returns at once, and onResult runs later with the decoded group or with null.
        // Null stands for every failure the Result can carry, so HTTP, decode and network errors
        // all look alike.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * The callback wrappers take non-null requests, even though the suspend methods they call
     * accept null.
     */
    @Deprecated("Use updateAsync(request): Result", ReplaceWith("updateAsync(request)"))
    public fun update(request: UpdateAttendeeGroupRequest, onResult: (AttendeeGroupResponse?) -> Unit): Unit {
        // If the scope is cancelled before the request finishes, updateAsync rethrows the
        // cancellation and onResult is never called.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /**
     * This wrapper passes the gathering id straight through, so an empty id behaves exactly as it
     * does in byGatheringAsync.
     */
    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    public fun byGathering(gatheringId: String, onResult: (AttendeeGroupListResponse?) -> Unit): Unit {
        // Callers can tell a failure apart only by null versus a non-null list response.
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    /**
     * This is the only wrapper whose callback takes a Boolean instead of a nullable response.
     */
    @Deprecated("Use deleteAsync(groupId): Result", ReplaceWith("deleteAsync(groupId)"))
    public fun delete(groupId: String, onResult: (Boolean) -> Unit): Unit {
        // isSuccess reduces the outcome to a Boolean, and false does not say which kind of failure
        // occurred.
        scope.launch { onResult(deleteAsync(groupId).isSuccess) }
    }

    @Deprecated("Use addMembersAsync(request): Result", ReplaceWith("addMembersAsync(request)"))
    public fun addMembers(request: ModifyGroupMembersRequest, onResult: (AttendeeGroupResponse?) -> Unit): Unit {
        // An exception thrown by onResult itself is not caught here; it propagates inside the
        // launched coroutine.
        scope.launch { onResult(addMembersAsync(request).getOrNull()) }
    }

    @Deprecated("Use removeMembersAsync(request): Result", ReplaceWith("removeMembersAsync(request)"))
    public fun removeMembers(request: ModifyGroupMembersRequest, onResult: (AttendeeGroupResponse?) -> Unit): Unit {
        // No dispatcher switch happens here, so onResult runs in the same coroutine as
        // removeMembersAsync, on whatever context the scope provides.
        scope.launch { onResult(removeMembersAsync(request).getOrNull()) }
    }
}
