/*
 * Sends create, update, retrieve and delete requests for promotion banners and popups as JSON
 * POSTs to endpoints that SeldaroConfig resolves under /api/promotion/, each carrying a freshly
 * generated Idempotency-Key header. Two calling styles share the one Json instance and the shared
 * seldaroClient. The callback methods launch a coroutine on a private scope and pass the decoded
 * response, or null, to onResult. The *Async suspend methods return a Result whose failure carries
 * an ApiError that separates HTTP errors, empty or undecodable bodies, timeouts and I/O failures.
 * Cancellation is rethrown rather than turned into a null or a failure.
 */
package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerResponse
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerResponse
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString

/**
 * REST client for the promotion endpoints under `/api/promotion/`.
 * Results are delivered through callbacks.
 */
class PromotionNetwork : IPromotionNetwork {

    /**
     * In this class the instance is only used to decode response bodies, so ignoreUnknownKeys is
     * what lets a response carry extra fields without the decode failing, and isLenient relaxes
     * JSON syntax checks on input. Request bodies go through setBody, so they are encoded by
     * whatever serializer seldaroClient is set up with, not by this instance.
     */
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Performs one create-banner POST and reports once through onResult. It passes null for a
     * blank body, for a non-2xx status, or for any non-cancellation failure before delivery.
     * Otherwise it passes the decoded response. That response may itself be null, because the
     * serializer is nullable: a 200 whose body is the literal null gives onResult(null) as a
     * normal result.
     */
    suspend fun runCreateBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit) {
        // The endpoint is resolved outside the try, so an exception here skips onResult entirely
        // and reaches whoever runs this coroutine, which is the scope's exception handler when
        // called through createBanner.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/promotion/",
            "CREATE_PROMO_BANNER"
        )
        // Records that onResult has been handed the decoded value. From then on, any exception,
        // which can only come from inside onResult itself, is rethrown rather than producing a
        // second onResult(null).
        var delivered = false
        try {
            // A new key is generated on every invocation, so each call is a separate request as
            // far as the Idempotency-Key header goes.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                // post {} already selects POST, so assigning the method again leaves the request
                // unchanged.
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size cap, unlike the *Async methods, which go
            // through readCappedResponseBody.
            val payload = response.bodyAsText()
            // The blank check comes before the status check. A 404 with an empty body is therefore
            // logged as a null payload rather than with its HTTP code, though onResult receives
            // null either way.
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "createBanner: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PromotionNetwork", "createBanner: success")
            // A non-2xx response that has a body is discarded after its status is logged. For
            // example, a 503 with an error JSON body logs "HTTP 503" and calls onResult(null).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "createBanner: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // also sets delivered only after decodeFromString has returned and before onResult
            // runs. A malformed body therefore lands in the catch with delivered still false and
            // becomes onResult(null). An exception thrown by onResult lands there with delivered
            // true and is rethrown.
            onResult(json.decodeFromString(CreatePromoBannerResponse.serializer().nullable, payload).also { delivered = true })
        } catch (cancel: CancellationException) {
            // Rethrown so that cancelling the scope or job ends the coroutine instead of calling
            // onResult(null) after the caller stopped waiting.
            throw cancel
        } catch (failure: Throwable) {
            // Keeps onResult from being called twice when the decoded-value call itself threw.
            if (delivered) throw failure
            SeldaroLogger.e("PromotionNetwork", "createBanner failed: ${failure.message}", failure)
            onResult(null)
        }
    }

    /**
     * Same request, blank-check, status-check and delivery sequence as runCreateBanner, against
     * the CREATE_POPUP_PROMOTION endpoint, decoding into a nullable CreatePopupPromotionResponse.
     */
    suspend fun runCreatePopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit) {
        // As in runCreateBanner, a failure to resolve the endpoint escapes before the try and so
        // never reaches onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/promotion/",
            "CREATE_POPUP_PROMOTION"
        )
        // Same one-delivery guard as in runCreateBanner.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // As in runCreateBanner, an empty body yields null before the status is looked at.
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "createPopup: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PromotionNetwork", "createPopup: success")
            // Non-2xx with a body: the status code is logged and the body is dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "createPopup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decode error leaves delivered false and falls through to onResult(null). An error
            // thrown from onResult is rethrown.
            onResult(json.decodeFromString(CreatePopupPromotionResponse.serializer().nullable, payload).also { delivered = true })
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            // Cancellation is caught by the arm above, so only non-cancellation failures reach
            // this check.
            if (delivered) throw failure
            SeldaroLogger.e("PromotionNetwork", "createPopup failed: ${failure.message}", failure)
            onResult(null)
        }
    }

    /**
     * Same contract as runCreateBanner for the UPDATE_PROMO_BANNER endpoint. It differs in form
     * only: the URL goes straight into post(endpoint), and one catch arm tests for cancellation
     * itself.
     */
    suspend fun runUpdateBanner(request: UpdatePromoBannerRequest, onResult: ((UpdatePromoBannerResponse?) -> Unit)) {
        // Resolved outside the try, so an exception here never becomes onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_PROMO_BANNER")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // post(endpoint) sets both the URL and the POST method, so no explicit method
            // assignment is needed.
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            // An empty body gives null whatever the status code.
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "updateBanner: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PromotionNetwork", "updateBanner: success")

            // Only reached with a non-blank body; the status code goes to the log and the body is
            // not used.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "updateBanner: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding happens before delivered is set, so a decode exception is still treated as
            // undelivered and answered with onResult(null).
            val body = json.decodeFromString(UpdatePromoBannerResponse.serializer().nullable, payload)
            // Set between decoding and the callback: from here on, any throwable comes from
            // onResult and must not trigger a second call.
            delivered = true
            onResult(body)
        } catch (t: Throwable) {
            // Covers both rethrow cases in one test: cancellation, and failures raised by onResult
            // after delivery.
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e("PromotionNetwork", "updateBanner failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as runUpdateBanner, against UPDATE_POPUP_PROMOTION, decoding into a nullable
     * UpdatePopupPromotionResponse.
     */
    suspend fun runUpdatePopup(request: UpdatePopupPromotionRequest, onResult: ((UpdatePopupPromotionResponse?) -> Unit)) {
        // Failures resolving the endpoint escape without calling onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_POPUP_PROMOTION")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("PromotionNetwork", "updatePopup: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PromotionNetwork", "updatePopup: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PromotionNetwork", "updatePopup: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoded into a local first, so delivered becomes true only after a successful
            // decode.
            val body = json.decodeFromString(UpdatePopupPromotionResponse.serializer().nullable, payload)
            delivered = true
            onResult(body)
        } catch (t: Throwable) {
            // Cancellation, or an exception from onResult after delivery, is rethrown. Everything
            // else becomes a single onResult(null).
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e("PromotionNetwork", "updatePopup failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Callback adapter over the suspend run* calls: every operation is fire-and-forget on one shared scope
     * that lives as long as this instance, so requests may complete in any order.
     */

    companion object {
        // Resolves the instance registered in the Koin root scope.
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get<PromotionNetwork>()

        /**
         * Used as the log tag by retrieveBannersAsync and deleteBannerAsync. The other methods
         * pass the same text as a literal, so all log lines from this class share one tag.
         */
        private const val TAG = "PromotionNetwork"

        // Logger component tag.

    }

    /**
     * SupervisorJob keeps one failed request from cancelling this scope and every other in-flight
     * call. Dispatchers.Default means each onResult runs on a background thread, so UI callers
     * must switch threads themselves. An exception thrown by a run* call goes to the handler,
     * not to the caller.
     */
    private val scope      = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionNetwork"))

    /**
     * Each callback method only launches the matching run* call and returns. Two calls in a row
     * run concurrently, and neither waits for nor cancels the other.
     */
    override fun createBanner(request: CreatePromoBannerRequest, onResult: (CreatePromoBannerResponse?) -> Unit) {
        // Returns at once; onResult is called at most once, and not at all if the run* call
        // throws.
        scope.launch { runCreateBanner(request, onResult) }
    }

    /**
     * Launches runUpdateBanner. Its onResult runs on a Dispatchers.Default thread.
     */
    override fun updateBanner(request: UpdatePromoBannerRequest, onResult: (UpdatePromoBannerResponse?) -> Unit) {
        scope.launch { runUpdateBanner(request, onResult) }
    }

    /**
     * Launches runRetrieveBanners on the shared scope; the result, or null, reaches onResult from
     * that coroutine.
     */
    override fun retrieveBanners(request: RetrievePromoBannerRequest, onResult: (RetrievePromoBannerResponse?) -> Unit) {
        scope.launch { runRetrieveBanners(request, onResult) }
    }

    override fun deleteBanner(request: DeletePromoBannerRequest, onResult: (DeletePromoBannerResponse?) -> Unit) {
        scope.launch { runDeleteBanner(request, onResult) }
    }

    /**
     * Launches runCreatePopup. A failure resolving the endpoint there goes to the scope's
     * exception handler, and onResult is not called.
     */
    override fun createPopup(request: CreatePopupPromotionRequest, onResult: (CreatePopupPromotionResponse?) -> Unit) {
        scope.launch { runCreatePopup(request, onResult) }
    }

    override fun updatePopup(request: UpdatePopupPromotionRequest, onResult: (UpdatePopupPromotionResponse?) -> Unit) {
        scope.launch { runUpdatePopup(request, onResult) }
    }

    override fun retrievePopups(request: RetrievePopupPromotionRequest, onResult: (RetrievePopupPromotionResponse?) -> Unit) {
        scope.launch { runRetrievePopups(request, onResult) }
    }

    override fun deletePopup(request: DeletePopupPromotionRequest, onResult: (DeletePopupPromotionResponse?) -> Unit) {
        scope.launch { runDeletePopup(request, onResult) }
    }

    /**
     * The shared [Json] comes from [AppJson].
     */

    override suspend fun createBannerAsync(request: CreatePromoBannerRequest): Result<CreatePromoBannerResponse> {
        // The key is created before the try, once per call; the whole method makes exactly one
        // POST with it.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PromotionNetwork"
        val operation = "createBanner"
        // The outer try is an expression. Each catch arm yields a Result, and the inner try is the
        // last expression of the try block, so its Result becomes the return value.
        return try {

            val client = seldaroClient
            val url    = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "CREATE_PROMO_BANNER")

            // post(url) sets the URL and POST method; setBody serializes the request through the
            // client's own content negotiation.
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once, so every ApiError built below carries the same HTTP code.
            val status = response.status.value
            // The return inside getOrElse is a non-local return from createBannerAsync. A failed
            // capped read is returned unchanged, before the status or the body is examined.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // Status is checked before blankness, the reverse of the callback path. A 500 with an
            // empty body becomes apiErrorForErrorBody(500, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only a 2xx reaches here. A 204 with no body, for example, becomes
            // ApiError.Server("empty_response", …, 204).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The nested try separates a decode failure on a successful response from transport
            // failures, which are handled by the outer arms.
            try {
                // Decoded with a non-nullable type, so a body that is the literal null fails here
                // and becomes decode_error, whereas the callback path would pass null.
                val decoded = json.decodeFromString<CreatePromoBannerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Every other throwable, such as a failure resolving the endpoint inside the try, also
            // becomes network_error. Only the fallback message differs from the I/O arm.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * HTTP layer for the promotion feature. It runs on the shared
     * [com.seldaro.core.network.rest.seldaroClient] and owns only the single
     * POST round trip and its error mapping.
     */

    override suspend fun updateBannerAsync(
        request: UpdatePromoBannerRequest,
    ): Result<UpdatePromoBannerResponse> {
        // One key for the logical operation, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Same mapping as createBannerAsync for the UPDATE_PROMO_BANNER endpoint, written with
        // named ApiError arguments.
        val tag = "PromotionNetwork"
        val operationName = "updateBanner"

        // Endpoint resolution is inside this try, so a failure there becomes ApiError.Network
        // instead of escaping.
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "UPDATE_PROMO_BANNER")
            // The URL is set inside the builder, and the method assignment repeats POST.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read before the body so that the error branches below all report the same code.
            val httpCode = response.status.value
            // A failed capped read leaves the function at once through the non-local return and
            // skips the status checks.
            val rawBody = readCappedResponseBody(response, tag, operationName)
                .getOrElse { return Result.failure(it) }

            // A non-2xx response is turned into an ApiError from its status and raw body, even
            // when that body is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
            }
            // Reached only on 2xx; an empty or whitespace-only body is a server-side error, not a
            // decode error.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            }
            // This result is the value of the outer try and therefore the function's return value.
            try {
                val decoded = json.decodeFromString<UpdatePromoBannerResponse>(rawBody)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 2xx but the body didn't decode into the expected shape.
                SeldaroLogger.e(
                    tag,
                    "$operationName: 2xx body failed to decode: ${e.message}",
                    e,
                )
                // The decode failure's message is embedded in the ApiError message, and the HTTP
                // code stays the 2xx status.
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation always propagates.
            throw e
        } catch (e: ResponseException) {
            // Not logged here; apiErrorForResponseException receives the tag and operation name.
            Result.failure(apiErrorForResponseException(e, tag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${e.message}", e)
            // Falls back to a fixed message when the timeout exception has none.
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // I/O failures keep the original exception as the cause of ApiError.Network.
            SeldaroLogger.e(tag, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Last arm: it catches whatever the earlier arms did not, Errors included, and reports
            // it as network_error.
            SeldaroLogger.e(tag, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Same status-first mapping as the other *Async methods, for the RETRIEVE_PROMO_BANNERS
     * endpoint. The request is a POST with an Idempotency-Key header even though it retrieves.
     */
    override suspend fun retrieveBannersAsync(request: RetrievePromoBannerRequest): Result<RetrievePromoBannerResponse> {
        // Generated before the try, so it is created even when endpoint resolution later fails.
        val idem = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "RETRIEVE_PROMO_BANNERS"
            )
            // post(url) already makes this a POST; the assignment inside the builder does not
            // change it.
            val response = client.post(url) {
                method = HttpMethod.Post

                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)

                setBody(request)
            }

            // Body is read with a size cap; a failed read is returned as-is
            val respText = response.readCappedResponseBody(TAG, "retrieveBanners").getOrElse { e ->
                return Result.failure(e)
            }

            // Uses TAG for logging and reads the status code again from response.status for each
            // ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveBanners: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, respText))
            }
            // Only a 2xx body that is blank reaches this branch.
            if (respText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveBanners: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = response.status.value
                    )
                )
            }

            // An explicit return of the inner try: its success or decode_error result leaves the
            // function directly.
            return try {
                val decoded = json.decodeFromString<RetrievePromoBannerResponse>(respText)
                SeldaroLogger.d(TAG, "retrieveBanners: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieveBanners: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The return inside this catch arm is equivalent to yielding the value, since the
            // outer try is already returned.
            return Result.failure(apiErrorForResponseException(e, TAG, "retrieveBanners"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieveBanners timed out: ${e.message}", e)
            // Timeout mapping identical to the other *Async methods.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieveBanners I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieveBanners failed: ${e.message}", e)
            // Catch-all mapping: any throwable not caught above becomes network_error, with a
            // fixed message when it has none.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * POSTs a [DeletePromoBannerRequest] to the `DELETE_PROMO_BANNER` endpoint under `/api/promotion/`.
     */
    override suspend fun deleteBannerAsync(
        request: DeletePromoBannerRequest,
    ): Result<DeletePromoBannerResponse> {
        // Unlike the other *Async methods, the key is generated inside the try, so even a failure
        // creating it becomes a Result rather than an exception.
        val operation = "deleteBanner"
        return try {
            // Fresh idempotency key for every call.
            val idempotencyKey = IdempotencyKey.fresh()
            // The shared client, read once for this call.
            val http = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "DELETE_PROMO_BANNER",
            )

            val response = http.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The same capped read as elsewhere, called with named tag and method arguments; a
            // failure returns early through the non-local return.
            val body = response.readCappedResponseBody(tag = TAG, method = operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                // Passing the serializer explicitly decodes exactly as the reified
                // decodeFromString form used elsewhere.
                val result = json.decodeFromString(DeletePromoBannerResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e // cooperative cancellation must propagate (structured concurrency)
        } catch (e: io.ktor.client.plugins.ResponseException) {
            // The extension-call form of apiErrorForResponseException, given the same tag and
            // operation as the other methods pass.
            Result.failure(e.apiErrorForResponseException(TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Any other failure (serialization, invalid URL, client engine error, ...) is mapped
            // onto `ApiError.Network`; `CancellationException` is rethrown by the arm above.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            // Fixed fallback message when the throwable carries none.
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * POST /api/promotion/ — create a popup promotion and map the outcome
     * (HTTP error, blank body, decode failure, timeout, I/O or other failure)
     * to a [Result].
     */
    override suspend fun createPopupAsync(
        request: CreatePopupPromotionRequest,
    ): Result<CreatePopupPromotionResponse> {

        // Created before the try, so every call that gets past this line makes one POST with this
        // key.
        val key = IdempotencyKey.fresh()
        val feature = "PromotionNetwork"
        val method = "createPopup"

        return try {
            // The endpoint key comes from PromotionRoute.CREATE_POPUP, whose value is the same
            // CREATE_POPUP_PROMOTION string runCreatePopup passes as a literal, so both styles hit
            // the same endpoint. Resolution happens inside the try, so its failures become a
            // Result.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", PromotionRoute.CREATE_POPUP)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // Here feature is the log tag and method the operation name passed to the capped read.
            val body = readCappedResponseBody(response, feature, method).getOrElse { return Result.failure(it) }

            // Non-2xx is mapped from status and body before the body's blankness is examined.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(feature, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(feature, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // The inner try's value is the outer try's value and so the method's result.
            try {
                val decoded = json.decodeFromString<CreatePopupPromotionResponse>(body)
                SeldaroLogger.d(feature, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(feature, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Error responses Ktor raises as exceptions are mapped with the same tag and operation
            // used in logging.
            Result.failure(apiErrorForResponseException(e, feature, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(feature, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(feature, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(feature, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Promotion REST calls; each call maps every outcome to a [Result].
     */

    override suspend fun updatePopupAsync(
        request: UpdatePopupPromotionRequest
    ): Result<UpdatePopupPromotionResponse> {
        // Same flow as the other *Async methods, for UPDATE_POPUP_PROMOTION.
        val tag = "PromotionNetwork"
        val op = "updatePopup"
        // Created once per call, before any network work.
        val idem = IdempotencyKey.fresh()
        // Everything that can fail, endpoint lookup included, is inside this try.
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/promotion/", "UPDATE_POPUP_PROMOTION")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val httpStatus = response.status.value

            // The body is read before the status is examined, so even an error status gets its
            // body passed to apiErrorForErrorBody.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            // Decode failures on a 2xx body become decode_error carrying httpStatus, which is the
            // 2xx code.
            try {
                val value = json.decodeFromString<UpdatePopupPromotionResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(value)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpStatus,
                    )
                )
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (responseEx: ResponseException) {
            // Mapped by apiErrorForResponseException, with tag and op passed for its own
            // reporting.
            Result.failure(apiErrorForResponseException(responseEx, tag, op))
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${ex.message}", ex)
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network("network_error", ex.message ?: "Network I/O error", ex))
        } catch (ex: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${ex.message}", ex)
            Result.failure(ApiError.Network("network_error", ex.message ?: "Network request failed", ex))
        }
    }

    /**
     * The same mapping again, for RETRIEVE_POPUP_PROMOTIONS. Here the try is a statement, and
     * every branch returns explicitly.
     */
    override suspend fun retrievePopupsAsync(
        request: RetrievePopupPromotionRequest
    ): Result<RetrievePopupPromotionResponse> {
        // Generated before the try, once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PromotionNetwork"
        val op = "retrievePopups"
        // Not an expression here: the success path and each catch arm end in their own return.
        try {
            val client = seldaroClient

            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "RETRIEVE_POPUP_PROMOTIONS"
            )

            // The builder sets the URL, and the explicit method restates POST.
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = resp.status.value
            // Kept as a Result and unwrapped in two steps below instead of with getOrElse.
            val body = readCappedResponseBody(resp, tag, op)
            // A failed capped read is returned as-is, before the status is examined.
            body.exceptionOrNull()?.let { return Result.failure(it) }
            // Cannot throw, because the failure case already returned on the line above.
            val text = body.getOrThrow()

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                )
            }

            // The inner try's Result is returned directly; cancellation inside decoding is still
            // rethrown.
            return try {
                val decoded = json.decodeFromString(RetrievePopupPromotionResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each catch arm returns its own Result, since the outer try is not an expression.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Final arm, covering any throwable the arms above did not.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Same flow as the other *Async methods, for DELETE_POPUP_PROMOTION: capped read, status
     * check, blank check, then decode into DeletePopupPromotionResponse.
     */
    override suspend fun deletePopupAsync(request: DeletePopupPromotionRequest): Result<DeletePopupPromotionResponse> {
        // A fresh Idempotency-Key for this call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PromotionNetwork"
        val op = "deletePopup"

        return try {
            val client = seldaroClient
            // Resolved inside the try, so a lookup failure reaches the catch-all and becomes
            // network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "DELETE_POPUP_PROMOTION")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once and reused in every ApiError below.
            val httpStatus = response.status.value
            // Reads the body with a size cap; a failed read is returned as the result.
            val bodyText = readCappedResponseBody(response, tag, op).getOrElse {
                // A non-local return: a failed capped read ends deletePopupAsync with that
                // failure.
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }

            // Only a 2xx reaches this check; a blank body becomes empty_response with the 2xx
            // code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus
                    )
                )
            }

            // The inner try's value is the outer try's value and so the returned Result; it keeps
            // decode errors apart from transport errors.
            try {
                val decoded = json.decodeFromString<DeletePopupPromotionResponse>(bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is mapped here without logging, unlike the arms below.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            // Catch-all: it becomes ApiError.Network with a fixed message when the throwable has
            // none.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}

/** Endpoint keys for the promotion REST routes. */
internal object PromotionRoute {
    /** POST /api/promotion/ — create a popup promotion. */
    const val CREATE_POPUP = "CREATE_POPUP_PROMOTION"
}
