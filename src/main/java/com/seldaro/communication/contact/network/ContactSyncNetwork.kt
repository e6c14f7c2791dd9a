/*
 * Sends contact-related JSON POST requests to the REST backend and returns the results either
 * through callbacks or as a Result. The three callback methods share one flow: build the endpoint
 * from SeldaroConfig, post with a fresh Idempotency-Key, and read the body as text. They then
 * report a blank body, a non-2xx status or any thrown failure as onResult(null), and rethrow
 * cancellation. syncContactsAsync calls the same sync endpoint but turns each failure into a typed
 * ApiError inside Result.failure. Every method uses the shared seldaroClient and the json field,
 * and no other state is kept between calls.
 */
package com.seldaro.communication.contact.network

import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.message.network.MessageFindUserRequest
import com.seldaro.core.feature.chat.message.network.MessageFindUserResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class ContactSyncNetwork : IContactSyncNetwork {

    /**
     * Every decode in this class goes through this one instance, so response parsing follows the
     * AppJson configuration.
     */
    private val json = AppJson.json

    companion object {
        private const val TAG = "ContactSyncNetwork"

        /**
         * Resolves the instance from the global Koin container, so Koin must be started and a
         * ContactSyncNetwork definition registered, or Koin's get throws.
         */
        fun shared(): ContactSyncNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Looks up a single user by id, mobile number and dial code.
     *
     * Each call sends a fresh [IdempotencyKey.fresh] token in the `Idempotency-Key` header.
     *
     * @param userId User ID to look up
     * @param mobile Mobile number
     * @param dialCode Dial code for the mobile number
     * @param onResult Receives the matching Participant, or null if none was found or the request failed
     */
    override suspend fun findUser(userId: String, mobile: String, dialCode: String, onResult: (Participant?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "FIND_USER")
        val requestData = MessageFindUserRequest(userId, mobile, dialCode)

        // Stays null unless a non-null payload decodes, so onResult(null) at the end means the
        // server answered with no payload.
        var participant: Participant? = null
        try {
            // Fresh per-call idempotency token.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(requestData)
            }
            // The body is read before the status is checked, so a blank error response is logged
            // as a blank body, not as an HTTP error.
            val body = response.bodyAsText()
            
            if (body.isBlank()) {
                SeldaroLogger.w(TAG, "findUser: blank response body")
                onResult(null)
                return
            }
            
            // Check HTTP status
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findUser: HTTP ${response.status.value}")
                // The Throwable catch below catches this exception, so a non-2xx status logs twice
                // and ends in onResult(null).
                throw IllegalStateException("Server returned ${response.status.value}")
            }
            
            // A malformed body throws here and reaches the Throwable catch, so the caller gets
            // null instead of an exception.
            val responseData = json.decodeFromString<MessageFindUserResponse>(body)
            val payload = responseData.payload
            
            if (payload != null) {
                // Only the id, name and mobile from the payload are carried into the Participant.
                participant = Participant(payload.id, payload.name, payload.mobile)
            } else {
                SeldaroLogger.w(TAG, "findUser: payload is null")
            }
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation; rethrow so structured concurrency can
            // cancel callers upward properly.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "findUser failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Reached only when no early return ran, so onResult is invoked exactly once per call on
        // every path.
        onResult(participant)
    }

    /** Sync contacts */
    override suspend fun syncContacts(request: ContactSyncRequest?, onResult: (ContactSyncResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/contact/", "sync")
        
        var responseData: ContactSyncResponse? = null
        try {
            // Fresh per-call idempotency token.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            
            if (body.isBlank()) {
                SeldaroLogger.w(TAG, "syncContacts: blank response body")
                onResult(null)
                return
            }
            
            // Check HTTP status
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "syncContacts: HTTP ${response.status.value}")
                // Unlike findUser, this path returns directly instead of throwing, so a non-2xx
                // status is logged only once.
                onResult(null)
                return
            }
            
            // The target type is nullable, so a body that is the JSON literal null decodes to null
            // instead of failing.
            responseData = json.decodeFromString<ContactSyncResponse?>(body)
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation; rethrow so structured concurrency can
            // cancel callers upward properly.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "syncContacts failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(responseData)
    }

    /** List all contacts */
    override suspend fun listContacts(onResult: (ListContactsResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/contact/", "list")
        
        var responseData: ListContactsResponse? = null
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                // The text {} is posted as the body, so the list call sends an empty JSON object
                // and takes no parameters.
                setBody("{}")
            }
            val body = response.bodyAsText()
            
            if (body.isBlank()) {
                SeldaroLogger.w(TAG, "listContacts: blank response body")
                onResult(null)
                return
            }
            
            // Check HTTP status
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listContacts: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            
            // As in syncContacts, the nullable target lets a JSON null body reach onResult as
            // null.
            responseData = json.decodeFromString<ListContactsResponse?>(body)
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation; rethrow so structured concurrency can
            // cancel callers upward properly.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "listContacts failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(responseData)
    }

    /**
     * Contact-sync call that maps failures to the typed [ApiError] taxonomy
     * instead of swallowing them into a null response, so callers can
     * discriminate retryable from terminal errors.
     */
    suspend fun syncContactsAsync(request: ContactSyncRequest?): Result<ContactSyncResponse?> {
        // The key is created outside the try, so an exception from IdempotencyKey.fresh()
        // propagates to the caller instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "syncContacts"
        try {
            // The URL lookup sits inside the try, so a config failure lands in the final Throwable
            // catch and comes back as ApiError.Network.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/contact/", "sync")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // readCappedResponseBody returns a Result, and any failure from it is returned
            // unchanged before the status is examined.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            // The status is checked before the blank test, which is the reverse of the callback
            // methods, so a blank 500 response becomes apiErrorForErrorBody(500, "") rather than
            // empty_response.
            if (!response.status.isSuccess()) {
                // Log only the status code, not the body.
                SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Only a 2xx response gets here, so for example a blank 204 becomes
            // ApiError.Server("empty_response", …, 204).
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            return try {
                // The target type is non-nullable here, so a body of null fails to decode and is
                // reported as decode_error instead of succeeding with null.
                val responseData = json.decodeFromString<ContactSyncResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(responseData)
            } catch (e: CancellationException) {
                // This must come before the Exception catch, which would otherwise absorb
                // cancellation and return it as a decode_error.
                throw e
            } catch (e: Exception) {
                // A 2xx body that fails to decode is surfaced as a Server error (not Network).
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from falling into the Throwable catch below and being
            // reported as a network error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of the IOException catch so that a request timeout is reported
            // as ApiError.Timeout and not as a general I/O failure.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            // The exception's message is used when present, otherwise the fixed text, and the
            // exception itself is kept as the cause.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: ResponseException) {
            // Mapping is handed to apiErrorForResponseException, which receives TAG and op along
            // with the exception.
            return Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: Throwable) {
            // Any remaining failure, including ones unrelated to I/O, is reported with the same
            // network_error code as the IOException case.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}
