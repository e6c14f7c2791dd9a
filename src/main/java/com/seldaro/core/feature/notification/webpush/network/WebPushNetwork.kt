/*
 * Calls the three Web Push REST endpoints (subscribe, unsubscribe, VAPID public key) with the
 * injected Ktor client and turns every outcome into a Kotlin Result carrying an ApiError on
 * failure. Each suspend method follows the same path: build the URL from SeldaroConfig, send the
 * request, read the capped body, check the HTTP status, reject a blank body, then decode JSON with
 * the inherited decoder. Exceptions are sorted into cancellation (rethrown), response, timeout,
 * I/O and catch-all cases. The deprecated callback methods only launch the matching suspend method
 * on a private background scope and hand back the value or null.
 */
package com.seldaro.core.feature.notification.webpush.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Web Push network layer — endpoints under `/api/push/webpush/`.
 */
class WebPushNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), IWebPushNetwork {

    /**
     * Scope used by the callback-shaped sibling methods
     * ([subscribe], [unsubscribe], [vapidPublicKey]) to host their
     * one-shot launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        // Log tag, also passed to the shared body-reading, error-mapping and envelope helpers so
        // their log lines are grouped under this class.
        private const val TAG = "WebPushNetwork"
        // Looks the instance up in the global Koin container, so Koin must already be started with
        // WebPushNetwork registered or the lookup throws.
        fun shared(): WebPushNetwork = org.koin.mp.KoinPlatform.getKoin().get()
    }

    @Deprecated(
        message = "Use subscribeAsync",
        replaceWith = ReplaceWith("subscribeAsync(request)"),
    )
    /**
     * Runs subscribeAsync on the class scope; onResult is called on a Dispatchers.Default thread
     * and gets null for every failure, so the ApiError detail is not passed on.
     */
    override fun subscribe(
        request: WebPushSubscribeRequest,
        onResult: (WebPushSubscribeResponse?) -> Unit,
    ) {
        scope.launch { onResult(subscribeAsync(request).getOrNull()) }
    }

    @Deprecated(
        message = "Use unsubscribeAsync",
        replaceWith = ReplaceWith("unsubscribeAsync(endpoint)"),
    )
    /**
     * Callback wrapper over unsubscribeAsync with the same threading and null-on-failure behaviour
     * as subscribe.
     */
    override fun unsubscribe(
        endpoint: String,
        onResult: (WebPushSubscribeResponse?) -> Unit,
    ) {
        scope.launch { onResult(unsubscribeAsync(endpoint).getOrNull()) }
    }

    @Deprecated(
        message = "Use vapidPublicKeyAsync",
        replaceWith = ReplaceWith("vapidPublicKeyAsync()"),
    )
    /**
     * Callback wrapper over vapidPublicKeyAsync; any failure reaches onResult only as null.
     */
    override fun vapidPublicKey(onResult: (VapidPublicKeyResponse?) -> Unit) {
        scope.launch { onResult(vapidPublicKeyAsync().getOrNull()) }
    }

    override suspend fun subscribeAsync(request: WebPushSubscribeRequest): Result<WebPushSubscribeResponse> {
        // Computed once, before the attempt block, and sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val json = decoder
        // The attempt label lets early exits leave only this block, so every result, failures
        // included, still goes through failOnErrorEnvelope at the end.
        val outcome: Result<WebPushSubscribeResponse> = run attempt@{
            try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/push/webpush/", "subscribe")
                val response: HttpResponse = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val status = response.status.value
                // The body is read before the status check so that a non-2xx response's body can
                // feed apiErrorForErrorBody; a failed read is returned unchanged.
                val body = response.readCappedResponseBody(TAG, "subscribe").getOrElse { return@attempt Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "subscribe: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, body))
                }
                // A 2xx response with no content fails here, not in the decoder. For example, a
                // 204 with an empty body gives ApiError.Server("empty_response", …, 204).
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "subscribe: blank response body")
                    return@attempt Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                // The nested try keeps decode errors apart from transport errors: a 200 whose body
                // is "{" yields decode_error with status 200 rather than falling to the outer
                // catch-all as network_error.
                val decoded: WebPushSubscribeResponse = try {
                    json.decodeFromString<WebPushSubscribeResponse>(body)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "subscribe: 2xx body failed to decode: ${e.message}", e)
                    return@attempt Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
                SeldaroLogger.d(TAG, "subscribe: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, TAG, "subscribe"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "subscribe timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "subscribe I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "subscribe failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // The outcome goes to failOnErrorEnvelope together with accessors for the decoded
        // response's status and message fields.
        return outcome.failOnErrorEnvelope(TAG, "subscribe", { it.status }, { it.message })
    }

    /**
     * Same flow as subscribeAsync, but the body is a WebPushUnsubscribeRequest built from the
     * endpoint string.
     */
    override suspend fun unsubscribeAsync(endpoint: String): Result<WebPushSubscribeResponse> {
        val key = IdempotencyKey.fresh()
        val json = decoder
        // Labeled for the same reason as in subscribeAsync: early failures still pass through
        // failOnErrorEnvelope below.
        val outcome: Result<WebPushSubscribeResponse> = run attempt@{
            try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/push/webpush/", "unsubscribe")
                val response: HttpResponse = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(WebPushUnsubscribeRequest(endpoint))
                }
                val status = response.status.value
                // The body is read before the status check so an error body reaches
                // apiErrorForErrorBody.
                val body = response.readCappedResponseBody(TAG, "unsubscribe").getOrElse { return@attempt Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "unsubscribe: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "unsubscribe: blank response body")
                    return@attempt Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                val decoded: WebPushSubscribeResponse = try {
                    json.decodeFromString<WebPushSubscribeResponse>(body)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "unsubscribe: 2xx body failed to decode: ${e.message}", e)
                    return@attempt Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                }
                SeldaroLogger.d(TAG, "unsubscribe: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, TAG, "unsubscribe"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "unsubscribe timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "unsubscribe I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "unsubscribe failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // The unsubscribe reply uses the same response type as subscribe, so the same status and
        // message accessors apply.
        return outcome.failOnErrorEnvelope(TAG, "unsubscribe", { it.status }, { it.message })
    }

    /**
     * A plain GET with no idempotency header. Unlike the other two methods, it has no labeled
     * block and no failOnErrorEnvelope step, so early returns leave the function directly.
     */
    override suspend fun vapidPublicKeyAsync(): Result<VapidPublicKeyResponse> {
        val json = decoder
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/push/webpush/", "vapid-public-key")
            val response: HttpResponse = client.get(url)
            val status = response.status.value
            // Here a failed body read returns from the whole function, which has no
            // post-processing step.
            val body = response.readCappedResponseBody(TAG, "vapidPublicKey").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "vapidPublicKey: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "vapidPublicKey: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures become decode_error carrying the HTTP status, as in the POST
            // methods.
            val decoded: VapidPublicKeyResponse = try {
                json.decodeFromString<VapidPublicKeyResponse>(body)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(TAG, "vapidPublicKey: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
            SeldaroLogger.d(TAG, "vapidPublicKey: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "vapidPublicKey"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "vapidPublicKey timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "vapidPublicKey I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "vapidPublicKey failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
