/*
 * Sends create, update, delete and retrieve requests for tax configs as JSON POSTs to per-action
 * endpoints and turns the replies into TaxConfig values. Each operation has a callback form and a
 * suspend form. The callback form either launches on the class's own scope or, for sendDelete,
 * suspends in the caller's scope, and hands onResult a config or null. The suspend form returns a
 * Result that carries a typed ApiError on failure. Both forms encode the request with the shared
 * json instance, send an Idempotency-Key from IdempotencyKey.fresh() on each invocation, and check
 * for blank or non-2xx replies before decoding a TaxConfigEnvelope. Callback forms reduce every
 * failure to null through decodeTaxConfigEnvelope, while suspend forms keep the failure kind and
 * finish in unwrapEnvelope.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/** Deletes a tax config by POSTing to the `DELETE` endpoint; [onResult] gets the decoded config, or null on failure. */
class TaxConfigNetwork : ITaxConfigNetwork {
    /**
     * Suspends the caller until the delete request finishes and runs onResult in the caller's
     * coroutine context, whereas delete returns at once and calls back from the class scope. A
     * blank body, a non-2xx status, a thrown exception and an unusable envelope all give null.
     * Each path calls onResult once unless the callback itself throws.
     */
    suspend fun sendDelete(id: String, businessId: String, onResult: (TaxConfig?) -> Unit) = coroutineScope {
        try {
            val request = DeleteTaxConfigRequest(id, businessId)
            val idempotencyKey = IdempotencyKey.fresh()
            val endpoint = url("DELETE")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteTaxConfigRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            // A blank body short-circuits before the status is examined, so a non-2xx reply with
            // an empty body is also reported through this branch rather than the HTTP one.
            if (body.isBlank()) {
                SeldaroLogger.e("TaxConfigNetwork", "delete: null response or payload")
                onResult(null)
                return@coroutineScope
            }
            SeldaroLogger.d("TaxConfigNetwork", "delete: success")
            // Only a 2xx reply reaches decoding; any other status gives null whatever its body
            // holds, because the envelope is not read on this path.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaxConfigNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }
            // decodeTaxConfigEnvelope handles malformed JSON, a non-SUCCESS status and a missing
            // payload itself by logging and returning null, so such replies reach onResult as null
            // without entering the catch below.
            onResult(decodeTaxConfigEnvelope(body, "delete"))
        } catch (e: Throwable) {
            // Caught as Throwable and then rethrown, so cancelling the caller's coroutine
            // propagates out of coroutineScope instead of being turned into a null result.
            if (e is CancellationException) {
                throw e
            }
            SeldaroLogger.e("TaxConfigNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Shared by the four callback methods. SupervisorJob keeps one failed launch from cancelling
     * the scope or the other launches. Dispatchers.Default means onResult runs on a background
     * thread, so callers that touch UI state must switch context themselves. Nothing in this class
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * The eight request methods and sendDelete all build their endpoint here from the fixed base
     * path and one action string: CREATE, UPDATE, DELETE or RETRIEVE.
     */
    private fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/tax/config/", action)

    /**
     * A single AppJson instance both encodes request bodies and decodes envelopes, so both
     * directions share its settings.
     */
    private val json = AppJson.json

    /** Decodes a response envelope body into a [TaxConfig]; null when the envelope is absent, unsuccessful or unreadable. */
    internal fun decodeTaxConfigEnvelope(body: String, operation: String): TaxConfig? {
        // Any decoding failure, whether malformed JSON or a shape that does not fit
        // TaxConfigEnvelope, is logged with the operation name and returns null instead of
        // throwing; only CancellationException escapes.
        val envelope = try {
            json.decodeFromString<TaxConfigEnvelope>(body)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$operation: failed to decode envelope: ${e.message}", e)
            return null
        }
        // The comparison ignores case, so SUCCESS, success and Success all pass. Any other status
        // gives null, even when the envelope carries a payload.
        if (!envelope.status.equals("SUCCESS", ignoreCase = true)) {
            SeldaroLogger.e(TAG, "$operation: server returned status='${envelope.status}' — treating as absent")
            return null
        }
        // A SUCCESS status alone is not enough: an envelope whose payload decoded as null still
        // gives null.
        if (envelope.payload == null) {
            SeldaroLogger.e(TAG, "$operation: SUCCESS envelope without payload — treating as absent")
            return null
        }
        return envelope.payload
    }

    /**
     * Returns immediately and runs the request on scope. onResult is called later from a
     * Dispatchers.Default thread with the decoded config, or with null for a blank body, a non-2xx
     * status, an unusable envelope or any thrown exception.
     */
    override fun create(request: CreateTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            // Set only just before the final callback. If onResult(config) throws, the catch below
            // logs it without calling onResult a second time with null.
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateTaxConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // Checked before the status, so an empty non-2xx reply is logged as a null
                // response rather than with its HTTP code.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Only cancellation can escape this call, so config is either the payload or null
                // from a rejected envelope.
                val config = decodeTaxConfigEnvelope(body, "create")
                delivered = true
                onResult(config)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Follows the same flow as create, with an UpdateTaxConfigRequest body and the UPDATE
     * endpoint. The callback arrives on a Dispatchers.Default thread and gets null for any
     * failure.
     */
    override fun update(request: UpdateTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            // As in create, set after a successful decode just before the final callback, so a
            // throwing callback is not invoked twice.
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateTaxConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val config = decodeTaxConfigEnvelope(body, "update")
                delivered = true
                onResult(config)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Callback twin of sendDelete that builds the DeleteTaxConfigRequest from id and businessId
     * the same way. It runs on the class scope and returns at once instead of suspending the
     * caller.
     */
    override fun delete(id: String, businessId: String, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Built inside the try, so a failure while building or encoding the request still
                // reaches the catch and ends in onResult(null).
                val request = DeleteTaxConfigRequest(id = id, businessId = businessId)
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeleteTaxConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val config = decodeTaxConfigEnvelope(body, "delete")
                delivered = true
                onResult(config)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Sends the retrieve request as a POST with a JSON body and an Idempotency-Key, like the write
     * operations. Its results follow the same null-on-failure rules as create.
     */
    override fun retrieve(request: RetrieveTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveTaxConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                val config = decodeTaxConfigEnvelope(body, "retrieve")
                delivered = true
                onResult(config)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Suspend form of create. It returns Result.success with the payload only when the reply is
     * 2xx, is not blank, decodes as a TaxConfigEnvelope and passes unwrapEnvelope. Every other
     * outcome becomes a Result.failure, and only CancellationException is thrown.
     */
    suspend fun createAsync(request: CreateTaxConfigRequest): Result<TaxConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<TaxConfigEnvelope> = try {
            val response = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateTaxConfigRequest.serializer(), request))
            }
            // Captured once so the ApiErrors built below carry the actual HTTP code; a 404 reply,
            // for example, passes 404 and its body to apiErrorForErrorBody.
            val status = response.status.value
            // readCappedResponseBody yields a Result. onFailure passes a failed read through
            // unchanged, while a body that was read goes through the when below.
            response.readCappedResponseBody(TAG, "create").fold(
                onSuccess = { body ->
                    when {
                        // Checked before blankness, so a non-2xx reply with an empty body still
                        // becomes the status-based error from apiErrorForErrorBody. The
                        // empty_response error is reached only for 2xx replies.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "create: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            // Only the envelope is decoded here; unwrapEnvelope decides afterwards
                            // whether its status and payload are usable. The success log therefore
                            // means the JSON parsed, not that the server reported success.
                            Result.success(json.decodeFromString<TaxConfigEnvelope>(body).also {
                                SeldaroLogger.d(TAG, "create: success")
                            })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            // A null exception message falls back to fixed text, so each ApiError built in these
            // clauses has a non-null message.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Success at this point only means a decoded envelope; unwrapEnvelope turns a non-SUCCESS
        // status or a missing payload into an api_error failure.
        return result.unwrapEnvelope("create")
    }

    /**
     * Same pipeline as createAsync, with the UPDATE endpoint and an UpdateTaxConfigRequest body. A
     * failure keeps its kind: timeout, network_error, decode_error, empty_response, the mapped
     * HTTP error or api_error.
     */
    suspend fun updateAsync(request: UpdateTaxConfigRequest): Result<TaxConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<TaxConfigEnvelope> = try {
            val response = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateTaxConfigRequest.serializer(), request))
            }
            val status = response.status.value
            response.readCappedResponseBody(TAG, "update").fold(
                onSuccess = { body ->
                    when {
                        // The body was already read, so the error mapping can use the server's
                        // error payload as well as the status code.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "update: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "update: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            Result.success(json.decodeFromString<TaxConfigEnvelope>(body).also {
                                SeldaroLogger.d(TAG, "update: success")
                            })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.unwrapEnvelope("update")
    }

    /**
     * Suspend form of delete. The DeleteTaxConfigRequest is built inside the try, so a failure
     * while building or encoding it is returned as a network_error failure rather than thrown.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<TaxConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<TaxConfigEnvelope> = try {
            val request = DeleteTaxConfigRequest(id = id, businessId = businessId)
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteTaxConfigRequest.serializer(), request))
            }
            val status = response.status.value
            response.readCappedResponseBody(TAG, "delete").fold(
                onSuccess = { body ->
                    when {
                        // A non-2xx delete reply never reaches envelope decoding, whatever the
                        // body contains.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "delete: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            Result.success(json.decodeFromString<TaxConfigEnvelope>(body).also {
                                SeldaroLogger.d(TAG, "delete: success")
                            })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.unwrapEnvelope("delete")
    }

    /**
     * Retrieval also goes through POST with an idempotency key, so it shares the exact error
     * mapping of the write operations. A successful Result holds the retrieved config.
     */
    suspend fun retrieveAsync(request: RetrieveTaxConfigRequest): Result<TaxConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<TaxConfigEnvelope> = try {
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveTaxConfigRequest.serializer(), request))
            }
            val status = response.status.value
            response.readCappedResponseBody(TAG, "retrieve").fold(
                onSuccess = { body ->
                    when {
                        // For example, a 200 reply whose envelope has status SUCCESS and a payload
                        // ends as Result.success(payload). The same reply with status ERROR passes
                        // this when block but fails later in unwrapEnvelope as api_error.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "retrieve: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            Result.success(json.decodeFromString<TaxConfigEnvelope>(body).also {
                                SeldaroLogger.d(TAG, "retrieve: success")
                            })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.unwrapEnvelope("retrieve")
    }

    /** Maps a decoded envelope [Result] to its TaxConfig payload; a non-SUCCESS status or null payload is a typed server error. */
    private fun Result<TaxConfigEnvelope>.unwrapEnvelope(operation: String): Result<TaxConfig> {
        // getOrElse is inline, so this return leaves unwrapEnvelope directly. An earlier failure
        // passes through unchanged and keeps its original ApiError.
        val envelope = getOrElse { return Result.failure(it) }
        val payload = envelope.payload
        // Case-insensitive like decodeTaxConfigEnvelope, and both conditions must hold, so a
        // SUCCESS envelope without a payload fails just as an error envelope does.
        if (envelope.status.equals("SUCCESS", ignoreCase = true) && payload != null) {
            return Result.success(payload)
        }
        SeldaroLogger.e(TAG, "$operation: server returned status='${envelope.status}' without usable payload")
        // The code passed is always 200, even when the reply was another 2xx code such as 201,
        // since the actual status is not carried into this function. The server's message is used
        // when present; otherwise a fallback such as "delete: server returned ERROR envelope" is
        // used.
        return Result.failure(
            ApiError.Server("api_error", envelope.message ?: "$operation: server returned ERROR envelope", 200)
        )
    }

    companion object {
        /**
         * Returns whatever TaxConfigNetwork the SeldaroKoin container provides for this type.
         */
        fun shared(): TaxConfigNetwork = SeldaroKoin.get()
        /**
         * Log tag for every log call in the class except those in sendDelete, which pass the same
         * text as a literal.
         */
        private const val TAG = "TaxConfigNetwork"
    }
}
