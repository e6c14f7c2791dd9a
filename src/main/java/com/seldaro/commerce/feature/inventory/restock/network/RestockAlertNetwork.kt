/*
 * Sends restock-alert operations (retrieve, create, update, delete and check) as JSON POST
 * requests to endpoints resolved through SeldaroConfig, each carrying an Idempotency-Key header.
 * Every operation comes in two forms: a callback form that reports every failure as
 * onResult(null), and an Async form that returns a Result whose failures are typed ApiError
 * values. Callback forms read the body with bodyAsText and decode it with the `decoder` in scope
 * using nullable types. Async forms read through readCappedResponseBody and decode with
 * AppJson.json using non-nullable types. Both forms rethrow coroutine cancellation. Instances come
 * from Koin through shared(), and the class declares no mutable state of its own.
 */
package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertRequest
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsResponse
import com.seldaro.core.network.rest.seldaroClient
import kotlinx.serialization.decodeFromString
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException

/**
 * Each of the ten public methods builds its own request inline and there is no shared helper. A
 * change to headers, the endpoint path or the error mapping therefore has to be repeated in every
 * method.
 */
internal class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    /**
     * Callback form of retrieve. onResult gets null for a blank body, a non-2xx status, a JSON
     * null body, a decode failure or a transport error. Callers can tell these cases apart only
     * from the log output.
     */
    override suspend fun retrieve(
        request: RetrieveRestockAlertRequest?,
        onResult: (RetrieveRestockAlertResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try. An exception from SeldaroConfig here propagates
        // to the caller, and onResult is not invoked.
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "retrieve")
        try {
            // The key is requested anew on every invocation, so two separate calls with the same
            // request do not share a key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // Blankness is tested before status. A 503 with an empty body takes this branch, while
            // a 503 with text takes the status branch below. Both end in onResult(null).
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer makes a 2xx body consisting of the JSON literal null decode
            // to null instead of throwing.
            onResult(
                decoder.decodeFromString(
                    RetrieveRestockAlertResponse.serializer().nullable,
                    responseText
                )
            )
        } catch (e: Throwable) {
            // Because Throwable is caught, this rethrow is what keeps a cancelled coroutine from
            // being turned into an ordinary onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve against the create operation, with the same five outcomes all
     * collapsing to null.
     */
    override suspend fun create(
        request: CreateRestockAlertRequest?,
        onResult: (CreateRestockAlertResponse?) -> Unit
    ) {
        // As in retrieve, this lookup is outside the try, so its exceptions reach the caller
        // rather than onResult.
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "create")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(
                decoder.decodeFromString(
                    CreateRestockAlertResponse.serializer().nullable,
                    responseText
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * checkAlerts, updateAsync, deleteAsync and checkAlertsAsync spell this text as a literal.
         * Renaming TAG alone does not change their log output.
         */
        private const val TAG = "RestockAlertNetwork"

        // Resolves the instance from the Koin root scope.
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()


        /**
         * Only update and delete read this constant. The other eight methods pass the same path as
         * a literal, so editing it here moves just those two.
         */
        private const val ENDPOINT_FEATURE: String = "/api/inventory/restock/"

        /**
         * Passed as the name argument of getRestApiEndPointFor by update. updateAsync uses the
         * same text as a literal.
         */
        private const val UPDATE: String = "update"

        /**
         * Used only by delete. deleteAsync passes the literal "delete" instead.
         */
        private const val DELETE: String = "delete"









    }

    // Posts restock alert update/delete requests and hands the decoded response
    // (or null on any failure) to the caller's callback.

    override suspend fun update(
        request: UpdateRestockAlertRequest?,
        onResult: (UpdateRestockAlertResponse?) -> Unit,
    ) {
        // Unlike retrieve and create, the endpoint lookup sits inside the try. A failure there is
        // logged and reported as onResult(null) instead of being thrown.
        try {
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    api = ENDPOINT_FEATURE,
                    name = UPDATE,
                )
            val idempotencyKey = IdempotencyKey.fresh()

            val client = seldaroClient
            val response =
                client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val payload = response.bodyAsText()

            // As in the other callback methods, an empty body wins over the status check, so a
            // blank error response is logged as a null payload.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The reified nullable type behaves like the nullable serializer in retrieve: a body
            // of JSON null yields null.
            val data = decoder.decodeFromString<UpdateRestockAlertResponse?>(payload)

            onResult(data)
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e
            } else {
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override suspend fun delete(
        request: DeleteRestockAlertRequest?,
        onResult: (DeleteRestockAlertResponse?) -> Unit,
    ) {
        // Endpoint lookup is inside the try here too, so every failure except cancellation ends in
        // onResult(null).
        try {
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    api = ENDPOINT_FEATURE,
                    name = DELETE,
                )
            val idempotencyKey = IdempotencyKey.fresh()

            val client = seldaroClient
            val response =
                client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val data = decoder.decodeFromString<DeleteRestockAlertResponse?>(payload)

            onResult(data)
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e
            } else {
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // Posts the restock-alert check and passes the decoded result to the callback.

    override suspend fun checkAlerts(
        request: CheckRestockAlertsRequest,
        onResult: (CheckRestockAlertsResponse?) -> Unit,
    ) {
        // This method takes a non-null request, unlike the other callback methods. Its endpoint is
        // resolved outside the try, so a lookup failure reaches the caller instead of onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/restock/", "check",
        )
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val payload = response.bodyAsText()
            // The precedence is the same as in the other callback methods, written as nested
            // branches: blank body first, then status, then decode.
            if (payload.isBlank()) {
                SeldaroLogger.e("RestockAlertNetwork", "checkAlerts: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("RestockAlertNetwork", "checkAlerts: success")
                if (response.status.isSuccess()) {
                    onResult(decoder.decodeFromString<CheckRestockAlertsResponse?>(payload))
                } else {
                    SeldaroLogger.e("RestockAlertNetwork", "checkAlerts: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("RestockAlertNetwork", "checkAlerts failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Result form of retrieve. A capped-read failure passes through unchanged, a non-2xx status
     * goes through apiErrorForErrorBody, and a blank 2xx becomes Server empty_response. An
     * undecodable 2xx becomes Server decode_error, and thrown exceptions map by type to Timeout or
     * Network.
     */
    suspend override fun retrieveAsync(request: RetrieveRestockAlertRequest): Result<RetrieveRestockAlertResponse> {
        val op = "retrieve"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        return try {
            // The endpoint is resolved inside the try, so an exception from SeldaroConfig falls to
            // the final Throwable catch and is returned as network_error.
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured once and reused by every ApiError built below, including the
            // decode_error.
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves retrieveAsync with the
            // failure from readCappedResponseBody and skips the status and decode steps.
            val text = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, the reverse of the callback form. A 404 with an
            // empty body becomes apiErrorForErrorBody(404, "") rather than an empty_response
            // error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only a 2xx status reaches this check, so an empty_response error always carries a
            // success code such as 200 or 204.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try separates decode failures, which keep the real status, from transport
            // failures handled by the outer catches. Its value is the last expression of the outer
            // try and so becomes the returned Result.
            try {
                // The type is non-nullable, so a body of JSON null fails here and is reported as
                // decode_error rather than as success.
                val parsed = json.decodeFromString<RetrieveRestockAlertResponse>(text)
                SeldaroLogger.d(TAG, op + ": success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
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
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }


    /**
     * Same outcome mapping as retrieveAsync, but every exit here is an explicit return from inside
     * the try or its catches.
     */
    override suspend fun createAsync(request: CreateRestockAlertRequest): Result<CreateRestockAlertResponse> {
        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        val body = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "create")
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Same early-exit rule as retrieveAsync: a failed capped read is returned as is,
            // before the status is examined.
            val bodyString = httpResponse.readCappedResponseBody(TAG, "create").getOrElse {
                return Result.failure(it)
            }
            // Non-2xx is handled before the blank check, so error bodies, even empty ones, go
            // through apiErrorForErrorBody.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, bodyString))
            }
            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpResponse.status.value)
                )
            }

            return try {
                // The explicit non-nullable serializer rejects a JSON null body, which lands in
                // the decode_error branch below.
                val reply = json.decodeFromString(
                    CreateRestockAlertResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(TAG, "create: success")
                Result.success(reply)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpResponse.status.value)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Returned without a local log line. Mapping and any reporting are left to
            // apiErrorForResponseException.
            return Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Network access for restock alerts. Sends requests and turns the outcome
     * into a Result.
     */

    /**
     * Sends the update request for this resource.
     *
     * @param request the typed body to send in the request.
     * @return the typed response or a typed [ApiError]; only rethrows cancellation.
     */
    override suspend fun updateAsync(
        request: UpdateRestockAlertRequest,
    ): Result<UpdateRestockAlertResponse> {
        // action and tag feed every log line and error mapping below. tag has the same text as
        // TAG.
        val action = "update"
        val tag = "RestockAlertNetwork"
        val key = IdempotencyKey.fresh()

        val json = AppJson.json
        return try {
            // Inside the try, so a lookup failure ends as network_error rather than escaping.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "update")
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val status = response.status.value
            // An early return with the read failure skips both the status check and decoding.
            val body = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

            // A failure status takes priority over an empty body, as in the other Async methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decode errors are kept apart from transport errors so they carry the HTTP status of
            // the 2xx reply.
            try {
                val decoded = json.decodeFromString<UpdateRestockAlertResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Uses the same helper as the other Async methods, here called with the exception as
            // receiver.
            Result.failure(e.apiErrorForResponseException(tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    /**
     * Deletes a restock alert and maps the HTTP outcome (success, error body,
     * timeout, I/O or other failure) to a [Result].
     */
    override suspend fun deleteAsync(
        request: DeleteRestockAlertRequest,
    ): Result<DeleteRestockAlertResponse> {
        val tag = "RestockAlertNetwork"
        val action = "delete"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "delete")
            val response = seldaroClient.post {
                // Setting method and url inside the builder gives the same POST to the same
                // endpoint as post(endpoint) in the other Async methods.
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured once so the HTTP-error, empty-body and decode-error branches all report the
            // same code.
            val httpCode = response.status.value
            // Same early return as the other Async methods when the capped read fails.
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Reached only for 2xx, so the httpCode stored here is always a success code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            }

            try {
                // The non-nullable serializer turns a JSON null body into a decode_error rather
                // than a success.
                val decoded = json.decodeFromString(DeleteRestockAlertResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (jsonEx: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${jsonEx.message}", jsonEx)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${jsonEx.message}",
                        httpCode = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (responseEx: ResponseException) {
            // Mapped without a log line here. tag and action are passed to the helper instead.
            Result.failure(apiErrorForResponseException(responseEx, tag, action))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    /** POST /api/inventory/restock/check — checks restock alerts. */
    override suspend fun checkAlertsAsync(request: CheckRestockAlertsRequest): Result<CheckRestockAlertsResponse> {
        // Obtained once per invocation, before the try. A caller that retries by calling
        // checkAlertsAsync again gets a new key.
        val idemKey = IdempotencyKey.fresh()
        val tag = "RestockAlertNetwork"
        val op = "checkAlerts"
        val json = AppJson.json
        return try {
            // The endpoint is looked up inside the post argument and therefore inside the try, so
            // its failures become network_error.
            val responseBody = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "check")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val code = responseBody.status.value
            // A failed capped read is returned directly through the inline getOrElse return.
            val bodyTxt = responseBody.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 500 with an empty body is mapped by
            // apiErrorForErrorBody(500, "").
            if (!responseBody.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyTxt))
            }
            if (bodyTxt.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // A non-nullable decode, so malformed JSON or a JSON null body produces
                // decode_error with the 2xx code.
                val parsed = json.decodeFromString(CheckRestockAlertsResponse.serializer(), bodyTxt)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No log call in this branch. The helper receives tag and op.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
