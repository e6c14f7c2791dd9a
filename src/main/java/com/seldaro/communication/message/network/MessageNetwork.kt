/*
 * Sends chat message create, update, retrieve, delete and mark-read calls as JSON POST requests to
 * endpoints that SeldaroConfig builds under "/api/chat/message/", and decodes the replies with the
 * decoder inherited from BaseNetwork. There are two styles. The callback methods hand null (or
 * false) to onResult on any failure. The *Async methods return a Result whose failure carries an
 * ApiError. Each method gets its HttpClient by invoking the client lambda at call time, and all
 * methods except markRead send an Idempotency-Key header. Coroutine cancellation is rethrown
 * everywhere rather than reported as a failure.
 */
package com.seldaro.communication.message.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.CreateMessageResponse
import com.seldaro.core.feature.chat.message.network.FetchBusinessMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageResponse
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageRequest
import com.seldaro.core.feature.chat.message.network.UpdateMessageResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/**
 * client is a factory rather than an HttpClient, so every request calls it again and uses whatever
 * instance it returns at that moment. The default reads seldaroClient, and a caller can pass
 * another factory to route requests elsewhere.
 */
class MessageNetwork(private val client: () -> HttpClient = { seldaroClient }) : BaseNetwork(), IMessageNetwork {
    companion object {
        /**
         * Resolves the instance from the global Koin container. Koin must already be started with
         * a MessageNetwork definition, or get() throws.
         */
        fun shared(): MessageNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun createMessage(
        request: CreateMessageRequest?,
        onResult: (CreateMessageResponse?) -> Unit
    ) {
        // Generates a new key on every call, so two calls through this overload never share a key
        // even when the request is the same.
        createMessage(request, IdempotencyKey.fresh(), onResult)
    }

    // Lets the caller choose the Idempotency-Key. Passing the same key again is the only way in
    // this class to send repeated create requests under one key.
    suspend fun createMessage(
        request: CreateMessageRequest?,
        idempotencyKey: String,
        onResult: (CreateMessageResponse?) -> Unit
    ) {
        // Built on each call, so a change to the SeldaroConfig endpoint takes effect on the next
        // request without rebuilding this object.
        val restApiEndPointFor = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "create")
        // Stays null unless decoding succeeds. It is delivered after the try block, so a normal
        // return reaches onResult exactly once on this path.
        var parsed: CreateMessageResponse? = null
        try {
            val response = client().post(restApiEndPointFor) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text before any check, because both the blank check and the
            // decode need the string.
            val body = response.bodyAsText()

            // The blank check runs before the status check. A non-2xx reply with an empty body is
            // therefore logged as a blank-body warning, not as an HTTP error, and both cases give
            // onResult(null).
            if (body.isBlank()) {
                SeldaroLogger.w("MessageNetwork", "createMessage: blank response body")
                onResult(null)
                return
            }

            // A non-2xx reply with a non-blank body is dropped without being decoded. The caller
            // only sees null, and the status code appears only in the log.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("MessageNetwork", "createMessage: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Uses a nullable serializer, so a literal JSON null body decodes to null and reaches
            // onResult(null) without any log line. Malformed JSON throws and is handled by the
            // catch below.
            parsed = decoder.decodeFromString(CreateMessageResponse.serializer().nullable, body)
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation propagating to the caller instead of turning
            // it into a null result. Every other Throwable becomes a logged failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e("MessageNetwork", "createMessage failed: ${e.message}", e)
            onResult(null)
            return
        }
        // This call sits outside the try, so an exception thrown by the callback here goes to the
        // caller and is not logged as a request failure.
        onResult(parsed)
    }

    // Follows the same steps as createMessage: blank check, then status check, then a nullable
    // decode. The difference is that a fresh Idempotency-Key is always generated inside the try.
    override suspend fun updateMessage(
        request: UpdateMessageRequest?,
        onResult: (UpdateMessageResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "update")
        var respond: UpdateMessageResponse? = null
        try {
            // Generated inside the try. A failure while creating the key is therefore logged and
            // reported as onResult(null) instead of escaping.
            val key = IdempotencyKey.fresh()
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.w("MessageNetwork", "updateMessage: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("MessageNetwork", "updateMessage: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body produces a null response, the same result a failure produces.
            respond =
                decoder.decodeFromString(UpdateMessageResponse.serializer().nullable, responseText)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MessageNetwork",
                "updateMessage failed: ${e.message}",
                e
            )
            onResult(null)
            return
        }
        onResult(respond)
    }

    // Business variant. It posts to the same "retrieve" endpoint as the FetchMessageRequest
    // overload, and only the request type and the blank-body log text differ. Overload resolution
    // picks the variant from the static type of request.
    override suspend fun retrieve(
        request: FetchBusinessMessageRequest?,
        onResult: (FetchMessageResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")
        var respond: FetchMessageResponse? = null
        try {
            val key = IdempotencyKey.fresh()
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.w("MessageNetwork", "retrieve(business): blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("MessageNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            respond = decoder.decodeFromString(FetchMessageResponse.serializer().nullable, responseText)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MessageNetwork",
                "retrieve failed: ${e.message}",
                e
            )
            onResult(null)
            return
        }
        onResult(respond)
    }

    // User variant of retrieve. Its handling is identical to the business overload above.
    override suspend fun retrieve(
        request: FetchMessageRequest?,
        onResult: (FetchMessageResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")
        var respond: FetchMessageResponse? = null
        try {
            val key = IdempotencyKey.fresh()
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.w("MessageNetwork", "retrieve(user): blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("MessageNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            respond = decoder.decodeFromString(FetchMessageResponse.serializer().nullable, responseText)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MessageNetwork",
                "retrieve failed: ${e.message}",
                e
            )
            onResult(null)
            return
        }
        onResult(respond)
    }

    // Replies with CreateMessageResponse rather than a type of its own. Unlike the other callback
    // methods, a 2xx reply with a non-blank body never yields null.
    override suspend fun delete(
        request: DeleteMessageRequest?,
        onResult: (CreateMessageResponse?) -> Unit
    ) {
        // The status check still comes after the blank check, so an empty body gives null even
        // when the status is 2xx.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "delete")
        var respond: CreateMessageResponse? = null
        try {
            val key = IdempotencyKey.fresh()
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.w("MessageNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("MessageNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An undecodable 2xx body still counts as a successful delete
            respond = try {
                // Uses a non-nullable serializer, so a literal JSON null body throws here and
                // reaches the fallback below.
                decoder.decodeFromString(CreateMessageResponse.serializer(), responseText)
            } catch (e: Throwable) {
                null
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MessageNetwork",
                "delete failed: ${e.message}",
                e
            )
            onResult(null)
            return
        }
        // Example: a 200 reply whose body fails to decode leaves respond null, and the caller then
        // receives CreateMessageResponse("SUCCESS", "deleted", ""). A decodable 200 body is passed
        // through unchanged.
        onResult(
            respond ?: CreateMessageResponse(
                "SUCCESS",
                "deleted",
                ""
            )
        )
    }

    // Reports only whether the server returned a 2xx status. It sends no Idempotency-Key header
    // and never reads or decodes the response body.
    suspend fun markRead(request: MarkReadRequest?, onResult: (Boolean) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "markRead")
        var success = false
        try {
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Example: a 204 reply gives true and a 404 reply gives false. The body is ignored in
            // both cases.
            success = response.status.isSuccess()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("MessageNetwork", "markRead failed: ${e.message}", e)
            // Network or client failures map to false, the same value as a non-2xx status, so the
            // caller cannot tell the two apart.
            onResult(false)
            return
        }
        onResult(success)
    }

    /** Suspending variant — returns failure for non-2xx/network/decode. */
    suspend fun createMessageAsync(request: CreateMessageRequest?): Result<CreateMessageResponse> {
        // The key is created before the try, so an exception from IdempotencyKey.fresh() escapes
        // this method instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        // The local aliases only shorten the log and decode calls that follow. The operation name
        // is reused in every log message and in the error helpers.
        val json = decoder
        val tag = "MessageNetwork"
        val operation = "createMessage"
        try {
            val response = client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read through readCappedResponseBody rather than bodyAsText. If reading
            // fails, its failure is returned as is, before the status is looked at.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The status is checked before the blank check, which is the reverse of the callback
            // methods. A 500 reply with an empty body therefore becomes the error from
            // apiErrorForErrorBody, not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for a 2xx reply. An empty or whitespace-only body becomes a Server
            // error with code "empty_response" and the actual status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // Uses a non-nullable serializer, so a literal JSON null body is a decode failure
                // here, while the callback createMessage treats it as a successful null.
                val decoded = json.decodeFromString(CreateMessageResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is turned into an ApiError by apiErrorForResponseException, which
            // also receives the tag and operation. No separate log line is written here.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // A timeout is reported as ApiError.Timeout. When the exception has no message, the
            // default text "Request timed out" is used.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // Other I/O failures become a Network error with code "network_error". This is the
            // same code the final catch uses, and only the default message differs.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // The final catch turns any remaining Throwable into a Network error. Because of this,
            // callers of this method see failures only through the Result, apart from
            // cancellation.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Matches createMessageAsync step by step but posts to "update" and decodes
    // UpdateMessageResponse. It always generates its own key and offers no overload that takes
    // one.
    suspend fun updateMessageAsync(request: UpdateMessageRequest?): Result<UpdateMessageResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "MessageNetwork"
        val operation = "updateMessage"
        try {
            // The endpoint is resolved inside the try, so a failure in SeldaroConfig is reported
            // as a network_error Result instead of being thrown.
            val response = client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString(UpdateMessageResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Business-request form of retrieveAsync. It shares the "retrieve" endpoint, the operation
    // name and the FetchMessageResponse decoding with the FetchMessageRequest overload below, so
    // their log lines look the same.
    suspend fun retrieveAsync(request: FetchBusinessMessageRequest?): Result<FetchMessageResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MessageNetwork"
        val json = decoder
        val operation = "retrieve"
        try {
            val response = client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The same capped read as in createMessageAsync. A body that cannot be read within its
            // limits fails before the status is considered.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // A JSON null body fails here with decode_error, while the callback retrieve
                // reports it as onResult(null).
                val decoded = json.decodeFromString(FetchMessageResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // User-request form of retrieveAsync. Apart from the request type it matches the business
    // overload line for line, including the error mapping order: response exception, then timeout,
    // then I/O, then any other Throwable.
    suspend fun retrieveAsync(request: FetchMessageRequest?): Result<FetchMessageResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MessageNetwork"
        val json = decoder
        val operation = "retrieve"
        try {
            val response = client().post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/message/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // A successful decode is logged at debug level under the shared "retrieve"
                // operation name before it is wrapped in Result.success.
                val decoded = json.decodeFromString(FetchMessageResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This is the only error path without a log call in this method, because logging
            // happens in apiErrorForResponseException, which receives the tag and operation.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
