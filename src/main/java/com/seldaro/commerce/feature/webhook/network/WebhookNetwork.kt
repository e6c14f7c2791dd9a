/*
 * Sends five webhook-subscription operations to the server as JSON POST requests: subscribe,
 * unsubscribe, list, test and delivery logs. Each operation comes in two forms. A suspend method
 * returns a Result and sorts every failure into an ApiError. An interface override reports through
 * a callback and turns every failure into null. Both forms get the URL by passing the same base
 * path and an operation name to getRestApiEndPointFor, and both attach a new Idempotency-Key for
 * each call. The Result forms read a capped body and decode with json; the callback forms read the
 * whole body and decode with decoder.
 */
package com.seldaro.commerce.feature.webhook.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.webhook.network.ListWebhooksRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.core.feature.webhook.network.UnsubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.WebhookSubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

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

import org.koin.mp.KoinPlatform

/**
 * Network layer for merchant webhook subscriptions: subscribe, unsubscribe,
 * list, test and deliveryLogs, each posted as JSON to
 * `/api/webhook-subscription/` with a fresh idempotency key.
 */
internal class WebhookNetwork : BaseNetwork(), IWebhookNetwork {

    /**
     * Holds the log tag used by every method and a static lookup into the Koin container.
     */
    companion object {
        /**
         * Used as the logger tag and also passed as the tag argument to readCappedResponseBody and
         * apiErrorForResponseException.
         */
        private const val TAG = "WebhookNetwork"

        /**
         * Resolves the instance from the global Koin container at call time, so it throws Koin's
         * resolution error if Koin is not started or has no definition for WebhookNetwork. Whether
         * repeated calls return the same object depends on how that definition is declared.
         */
        fun shared(): WebhookNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Used only by the Result variants; the callback variants decode with decoder instead.
     */
    private val json = AppJson.json

    // Variants that return a Result instead of invoking a callback.
    internal suspend fun subscribeAsync(request: SubscribeWebhookRequest?): Result<WebhookSubscriptionResponse> {
        // Created once per invocation, before runCatching. Two calls with identical request bodies
        // still send different keys, so the header tells calls apart, not payloads.
        val idempotencyKey = IdempotencyKey.fresh()
        // The lambda itself returns a Result, so a normal finish gives a Result wrapping that
        // Result, and getOrElse below passes the inner one through unchanged. Only thrown
        // exceptions reach the classifying when, which is why the early exits use
        // return@runCatching with Result.failure instead of throwing.
        return runCatching {
            val res = seldaroClient.post {
                // The endpoint is resolved inside runCatching here. If the lookup throws, the else
                // branch below turns the exception into ApiError.Network with code network_error.
                // The callback form resolves its path outside runCatching instead, so the same
                // exception escapes to its caller.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/webhook-subscription/", "SUBSCRIBE"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read before the body so the numeric status can be attached to every ApiError built
            // from this response, including the empty-body and decode-failure cases.
            val code = res.status.value
            // readCappedResponseBody returns its own Result. A failure there is handed back
            // unchanged and stops the method before the status code is looked at.
            val body = res.readCappedResponseBody(TAG, "subscribe").getOrElse { return@runCatching Result.failure(it) }
            // The status is checked before blankness, so an error reply with no body still goes
            // through apiErrorForErrorBody. For example, a blank 404 yields
            // apiErrorForErrorBody(404, body) rather than empty_response.
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "subscribe: HTTP error ($code)")
                return@runCatching Result.failure(apiErrorForErrorBody(code, body))
            }
            // Reached only with a 2xx status. A 204 reply with an empty body ends here as
            // ApiError.Server with code empty_response and status 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "subscribe: blank response body")
                return@runCatching Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // Decoding is wrapped locally so a malformed 2xx body is reported as a server
            // decode_error that carries the status code. Without this, the outer when would
            // classify it as a network failure.
            try {
                val decoded = json.decodeFromString<WebhookSubscriptionResponse>(body)
                SeldaroLogger.d(TAG, "subscribe: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "subscribe: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.getOrElse { error ->
            when (error) {
                is kotlinx.coroutines.CancellationException -> throw error
                is HttpRequestTimeoutException -> {
                    // runCatching also catches CancellationException, which the first branch
                    // rethrows so coroutine cancellation still propagates. Ktor's
                    // HttpRequestTimeoutException is a subclass of IOException, so this branch
                    // must stay above the IOException one. If they were swapped, timeouts would be
                    // reported as ApiError.Network.
                    SeldaroLogger.e(TAG, "subscribe timed out: ${error.message}", error)
                    Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
                }
                is IOException -> {
                    // Covers every other IOException, the JVM's common type for socket and
                    // connection failures. When the exception has no message, a fixed fallback
                    // text is used.
                    SeldaroLogger.e(TAG, "subscribe I/O error: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
                }
                is ResponseException -> return@getOrElse Result.failure(
                    apiErrorForResponseException(error, TAG, "subscribe")
                )
                else -> {
                    // The ResponseException branch above passes classification to
                    // apiErrorForResponseException without logging here. Anything not matched so
                    // far ends as a generic network_error, including failures while building the
                    // request.
                    SeldaroLogger.e(TAG, "subscribe failed: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
                }
            }
        }
    }

    /**
     * onResult gets the decoded response on success. It gets null for a blank body, a non-2xx
     * status or any thrown failure, with no detail about which one happened. An exception while
     * resolving the path is not caught: it reaches the caller and no callback runs.
     */
    override suspend fun subscribe(request: SubscribeWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit) {
        val path = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/webhook-subscription/", "SUBSCRIBE")
        // Set just before each onResult call. If the callback itself throws, onFailure sees true
        // and does not call it a second time with null. A failure before any delivery, such as a
        // decode error, leaves it false, so the callback gets exactly one null.
        var delivered = false
        runCatching {
            // Created inside runCatching here, unlike in subscribeAsync; either way each
            // invocation sends one key.
            val idempotencyKey = IdempotencyKey.fresh()
            seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { response ->
                val body = response.bodyAsText()
                // Unlike the Result form, this reads the full body with bodyAsText and checks
                // blankness before the status. An empty error reply is therefore logged as a blank
                // body rather than as an HTTP error; both cases end in null.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "subscribe: blank response body from $path")
                    delivered = true
                    onResult(null)
                    return@also
                }
                SeldaroLogger.d(TAG, "subscribe: response received, ${body.length} bytes")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "subscribe: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                    return@also
                }
                // Decoding to the nullable type means a body that is the JSON literal null reaches
                // onResult as null on the success path. A malformed body throws before delivered
                // is set, so the error ends up in onFailure.
                val decoded = decoder.decodeFromString<WebhookSubscriptionResponse?>(body)
                delivered = true
                onResult(decoded)
            }
        }.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            // Cancellation was rethrown just before this, so the callback never fires for a
            // cancelled coroutine. Any other failure is logged and, unless delivered is already
            // true, reported as null.
            SeldaroLogger.e(TAG, "subscribe failed", error)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Follows subscribeAsync step for step with the UNSUBSCRIBE operation name. A change to error
     * mapping has to be repeated in all five Result forms to keep their ApiError codes consistent.
     */
    suspend fun unsubscribeAsync(request: UnsubscribeWebhookRequest?): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return runCatching {
            val res = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/webhook-subscription/", "UNSUBSCRIBE"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = res.status.value
            // If the capped read fails, its error is returned before the status check, so it takes
            // the place of any HTTP error the status would have produced.
            val body = res.readCappedResponseBody(TAG, "unsubscribe").getOrElse { return@runCatching Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "unsubscribe: HTTP error ($code)")
                return@runCatching Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "unsubscribe: blank response body")
                return@runCatching Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Decoded as a non-null type, so a body that is the JSON literal null throws here
                // and becomes decode_error. The unsubscribe callback form would pass null to
                // onResult instead.
                val decoded = json.decodeFromString<WebhookSubscriptionResponse>(body)
                SeldaroLogger.d(TAG, "unsubscribe: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "unsubscribe: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.getOrElse { error ->
            when (error) {
                is kotlinx.coroutines.CancellationException -> throw error
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(TAG, "unsubscribe timed out: ${error.message}", error)
                    Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "unsubscribe I/O error: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
                }
                is ResponseException -> return@getOrElse Result.failure(
                    apiErrorForResponseException(error, TAG, "unsubscribe")
                )
                else -> {
                    SeldaroLogger.e(TAG, "unsubscribe failed: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
                }
            }
        }
    }

    /**
     * Callback form of unsubscribe with the same null-on-failure contract as subscribe. Only the
     * operation name, UNSUBSCRIBE, and the log labels differ.
     */
    override suspend fun unsubscribe(request: UnsubscribeWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit) {
        val path = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/webhook-subscription/", "UNSUBSCRIBE")
        // Guards against a second onResult call if the callback throws after a delivery.
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { response ->
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "unsubscribe: blank response body from $path")
                    delivered = true
                    onResult(null)
                    return@also
                }
                SeldaroLogger.d(TAG, "unsubscribe: response received, ${body.length} bytes")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "unsubscribe: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                    return@also
                }
                // As in subscribe, a decode exception bypasses the delivered assignment so that
                // onFailure issues the single null.
                val decoded = decoder.decodeFromString<WebhookSubscriptionResponse?>(body)
                delivered = true
                onResult(decoded)
            }
        }.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SeldaroLogger.e(TAG, "unsubscribe failed", error)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Sends the list query through the same POST with an Idempotency-Key that the mutating
     * operations use. The reply decodes into the same WebhookSubscriptionResponse type as
     * subscribe.
     */
    suspend fun listAsync(request: ListWebhooksRequest?): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return runCatching {
            val res = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/webhook-subscription/", "LIST"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = res.status.value
            // A capped-read failure is returned unchanged, so the caller sees that error rather
            // than one built from the status.
            val body = res.readCappedResponseBody(TAG, "list").getOrElse { return@runCatching Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "list: HTTP error ($code)")
                return@runCatching Result.failure(apiErrorForErrorBody(code, body))
            }
            // An empty 2xx list reply is an error here (empty_response) and is not treated as an
            // empty list.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "list: blank response body")
                return@runCatching Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val decoded = json.decodeFromString<WebhookSubscriptionResponse>(body)
                SeldaroLogger.d(TAG, "list: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "list: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.getOrElse { error ->
            when (error) {
                is kotlinx.coroutines.CancellationException -> throw error
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(TAG, "list timed out: ${error.message}", error)
                    Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "list I/O error: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
                }
                is ResponseException -> return@getOrElse Result.failure(
                    apiErrorForResponseException(error, TAG, "list")
                )
                else -> {
                    SeldaroLogger.e(TAG, "list failed: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
                }
            }
        }
    }

    /**
     * Callback form of list. It gives null both for transport failures and for blank or non-2xx
     * replies, so a caller cannot tell an empty result from an error.
     */
    override suspend fun list(request: ListWebhooksRequest, onResult: (WebhookSubscriptionResponse?) -> Unit) {
        val path = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/webhook-subscription/", "LIST")
        // Makes sure the list callback runs at most once, even if onResult throws.
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { response ->
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "list: blank response body from $path")
                    delivered = true
                    onResult(null)
                    return@also
                }
                SeldaroLogger.d(TAG, "list: response received, ${body.length} bytes")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                    return@also
                }
                val decoded = decoder.decodeFromString<WebhookSubscriptionResponse?>(body)
                delivered = true
                onResult(decoded)
            }
        }.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SeldaroLogger.e(TAG, "list failed", error)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Same flow as subscribeAsync with the TEST operation name. It returns whatever
     * WebhookSubscriptionResponse the server sends back for the test call.
     */
    internal suspend fun testAsync(request: TestWebhookRequest?): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return runCatching {
            val res = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/webhook-subscription/", "TEST"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = res.status.value
            // The body is read with a cap here, while the callback form below reads it in full
            // with bodyAsText.
            val body = res.readCappedResponseBody(TAG, "test").getOrElse { return@runCatching Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "test: HTTP error ($code)")
                return@runCatching Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "test: blank response body")
                return@runCatching Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val decoded = json.decodeFromString<WebhookSubscriptionResponse>(body)
                SeldaroLogger.d(TAG, "test: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "test: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.getOrElse { error ->
            when (error) {
                is kotlinx.coroutines.CancellationException -> throw error
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(TAG, "test timed out: ${error.message}", error)
                    Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "test I/O error: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
                }
                is ResponseException -> return@getOrElse Result.failure(
                    apiErrorForResponseException(error, TAG, "test")
                )
                else -> {
                    SeldaroLogger.e(TAG, "test failed: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
                }
            }
        }
    }

    /**
     * Callback form of test. As in the other callback forms, the path is resolved before
     * runCatching, so a failing lookup throws to the caller instead of producing null.
     */
    override suspend fun test(request: TestWebhookRequest, onResult: (WebhookSubscriptionResponse?) -> Unit) {
        val path = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/webhook-subscription/", "TEST")
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { response ->
                val body = response.bodyAsText()
                // Blank is checked first, so a blank error status never reaches the status branch
                // below.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "test: blank response body from $path")
                    delivered = true
                    onResult(null)
                    return@also
                }
                SeldaroLogger.d(TAG, "test: response received, ${body.length} bytes")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "test: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                    return@also
                }
                val decoded = decoder.decodeFromString<WebhookSubscriptionResponse?>(body)
                delivered = true
                onResult(decoded)
            }
        }.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SeldaroLogger.e(TAG, "test failed", error)
            if (!delivered) onResult(null)
        }
    }

    /**
     * The only operation that decodes into WebhookDeliveryLogResponse; the other four use
     * WebhookSubscriptionResponse. Otherwise the request, status, blank and error mapping follow
     * subscribeAsync exactly.
     */
    suspend fun deliveryLogsAsync(request: RetrieveDeliveryLogsRequest?): Result<WebhookDeliveryLogResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return runCatching {
            val res = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/webhook-subscription/", "DELIVERY_LOGS"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = res.status.value
            // As in the other Result forms, a capped-read failure comes back as is, before any
            // status-based error is built.
            val body = res.readCappedResponseBody(TAG, "deliveryLogs").getOrElse { return@runCatching Result.failure(it) }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deliveryLogs: HTTP error ($code)")
                return@runCatching Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "deliveryLogs: blank response body")
                return@runCatching Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // A reply that does not match WebhookDeliveryLogResponse, for example a
                // subscription-shaped body, fails here and becomes decode_error with the 2xx
                // status.
                val decoded = json.decodeFromString<WebhookDeliveryLogResponse>(body)
                SeldaroLogger.d(TAG, "deliveryLogs: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "deliveryLogs: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        }.getOrElse { error ->
            when (error) {
                is kotlinx.coroutines.CancellationException -> throw error
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(TAG, "deliveryLogs timed out: ${error.message}", error)
                    Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "deliveryLogs I/O error: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
                }
                is ResponseException -> return@getOrElse Result.failure(
                    apiErrorForResponseException(error, TAG, "deliveryLogs")
                )
                else -> {
                    SeldaroLogger.e(TAG, "deliveryLogs failed: ${error.message}", error)
                    Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
                }
            }
        }
    }

    /**
     * Callback form of delivery logs, delivering WebhookDeliveryLogResponse or null.
     */
    override suspend fun deliveryLogs(request: RetrieveDeliveryLogsRequest, onResult: (WebhookDeliveryLogResponse?) -> Unit) {
        val path = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/webhook-subscription/", "DELIVERY_LOGS")
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.also { response ->
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "deliveryLogs: blank response body from $path")
                    delivered = true
                    onResult(null)
                    return@also
                }
                SeldaroLogger.d(TAG, "deliveryLogs: response received, ${body.length} bytes")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "deliveryLogs: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                    return@also
                }
                // Decoding to the nullable type, so a JSON null body reaches onResult as null on
                // the success path.
                val decoded = decoder.decodeFromString<WebhookDeliveryLogResponse?>(body)
                delivered = true
                onResult(decoded)
            }
        }.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SeldaroLogger.e(TAG, "deliveryLogs failed", error)
            // Reached only when delivered is still false: the failure came before or during
            // decoding, so the callback gets one null here.
            if (!delivered) onResult(null)
        }
    }
}
