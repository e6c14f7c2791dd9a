/*
 * Sends the offer-banner retrieve request as a JSON POST and hands back the decoded response in
 * one of two ways. The callback variant launches on a private background scope and turns every
 * failure into a null result. The suspend variant runs in the caller's coroutine and returns a
 * Result whose failures carry a typed ApiError. Both resolve the endpoint from SeldaroConfig and
 * send a freshly generated Idempotency-Key header. The shared() accessor depends on Koin having
 * been started with an OfferBannerNetwork definition.
 */
package com.seldaro.commerce.feature.offerBanner.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Low-level HTTP client for the offer-banner commerce feature.
 *
 * Targets: POST /api/store/offer_banner/ — Retrieve Offer Banner
 */
class OfferBannerNetwork : IOfferBannerNetwork {

    /**
     * Both variants decode with this one shared AppJson instance, so its settings apply to every
     * response.
     */
    val json = AppJson.json

    /**
     * The SupervisorJob keeps one crashed launch from cancelling the scope for later calls.
     * Because the scope runs on Dispatchers.Default, onResult runs on a background thread, and
     * callers must switch threads before touching UI.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("OfferBannerNetwork")
    )

    // ── POST /api/store/offer_banner/ ─────────────────────────────────────────────

    override fun retrieve(request: OfferBannerRetrieveRequest, onResult: (OfferBannerRetrieveResponse?) -> Unit) {
        // Returns at once. Every path inside the coroutine ends by calling onResult, whether with
        // a decoded value or with null.
        scope.launch {
            // The endpoint is looked up inside the try, so a configuration failure is caught and
            // reported as null.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer_banner/", "RETRIEVE_OFFER_BANNER")
            try {
                val response = seldaroClient.request(endpoint) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    // A new key is made for each call, so calling retrieve again counts as a new
                    // request rather than a replay.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
                val rawBody = response.bodyAsText()
                // The blank check comes before the status check. A response with an empty body
                // gives null whatever its HTTP status is.
                if (rawBody.isNullOrBlank()) {
                    SeldaroLogger.e("OfferBannerNetwork", "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("OfferBannerNetwork", "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("OfferBannerNetwork", "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The body is decoded as a nullable type, so a JSON null body reaches the callback
                // as null.
                onResult(json.decodeFromString<OfferBannerRetrieveResponse?>(rawBody))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine still cancels properly instead of
                // being reported as a null result.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("OfferBannerNetwork", "retrieve failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── Suspend variant ──────────────────────────────────────────────────────────

    suspend fun retrieveAsync(request: OfferBannerRetrieveRequest?): Result<OfferBannerRetrieveResponse> {
        // The key is made once per call to retrieveAsync and is sent with this single request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OfferBannerNetwork"
        val operation = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer_banner/", "RETRIEVE_OFFER_BANNER")
            val response = seldaroClient.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a 500 with an empty body becomes
            // apiErrorForErrorBody(500, "") and not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body, such as a 204, fails as empty_response and keeps the status 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps decode failures apart from transport failures. A malformed 2xx
            // body maps to decode_error with its status, not to network_error.
            try {
                val decoded = json.decodeFromString<OfferBannerRetrieveResponse>(body)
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
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Each call asks Koin for the instance. Whether the same object comes back depends on how
         * OfferBannerNetwork is registered.
         */
        fun shared(): OfferBannerNetwork = KoinPlatform.getKoin().get<OfferBannerNetwork>()
    }
}
