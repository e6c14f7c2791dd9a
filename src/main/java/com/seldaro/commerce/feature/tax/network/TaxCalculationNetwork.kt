/*
 * Sends tax calculation requests as JSON POSTs to the "calculate/" action under the /api/tax/ REST
 * endpoint, each with a newly generated Idempotency-Key header. There are two entry points.
 * calculate launches on an internal background scope and reports a nullable result through a
 * callback, turning every failure into null. calculateAsync suspends in the caller's coroutine and
 * returns a Result whose failures are typed ApiError values. Both share the JSON instance, URL
 * builder and HTTP client, and both rethrow CancellationException so cancellation never becomes an
 * error result.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Ktor implementation of [ITaxCalculationNetwork]. Each request sends a fresh `Idempotency-Key`.
 */
class TaxCalculationNetwork : ITaxCalculationNetwork {

    companion object {
        private const val TAG = "TaxCalculationNetwork"

        /**
         * Resolves the instance through SeldaroKoin rather than constructing one, so callers get
         * whatever the dependency container provides.
         */
        fun shared(): TaxCalculationNetwork = SeldaroKoin.get()
    }

    /**
     * Builds the full URL by passing the "/api/tax/" prefix and an action such as "calculate/" to
     * the configured REST endpoint lookup.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/tax/", action)
    private val json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the handler logs
     * anything that escapes; work runs on Dispatchers.Default, so onResult is invoked off the main
     * thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    override fun calculate(request: TaxCalculationRequest, onResult: (TaxCalculationResult?) -> Unit) {
        // Returns immediately; the callback fires later with either a decoded result or null.
        scope.launch {
            try {
                // Generated inside the launch, so each call carries a different key, even a
                // repeated call for the same request.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("calculate/")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(TaxCalculationRequest.serializer(), request))
                }
                val text = response.bodyAsText()
                // Checked before the status, so a blank body yields null whatever the HTTP code.
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "calculate: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "calculate: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "calculate: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding to a nullable type lets a JSON null body reach the callback as null;
                // decode exceptions fall through to the catch below.
                onResult(json.decodeFromString<TaxCalculationResult?>(text))
            } catch (e: Throwable) {
                // Rethrown so that cancelling the scope stops the coroutine instead of calling
                // onResult(null).
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "calculate failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Distinguishes failure kinds: blank or undecodable 2xx bodies become ApiError.Server, non-2xx
     * bodies are mapped by apiErrorForErrorBody, timeouts become ApiError.Timeout, and I/O or
     * other throwables become ApiError.Network.
     */
    suspend fun calculateAsync(request: TaxCalculationRequest): Result<TaxCalculationResult> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("calculate/")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(TaxCalculationRequest.serializer(), request))
            }
            val status = response.status.value
            // A failure while reading the body is returned unchanged as this call's result,
            // skipping the status checks.
            val text = readCappedResponseBody(response, TAG, "calculate").getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "calculate: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        )
                    )
                }
                // Nested try so that a decode error on a successful status is reported as a server
                // "decode_error" carrying the HTTP code, rather than reaching the outer Network
                // fallback.
                try {
                    val model = json.decodeFromString<TaxCalculationResult>(text)
                    SeldaroLogger.d(TAG, "calculate: success")
                    Result.success(model)
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "calculate: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        )
                    )
                }
            } else {
                SeldaroLogger.e(TAG, "calculate: HTTP error (${status})")
                Result.failure(apiErrorForErrorBody(status, text))
            }
        } catch (e: CancellationException) {
            // Placed before the general handlers so that cancellation propagates to the caller.
            throw e
        } catch (e: ResponseException) {
            // Covers status failures that the client raises as exceptions, unlike non-2xx
            // responses that are returned normally and checked above.
            Result.failure(apiErrorForResponseException(e, TAG, "calculate"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "calculate timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "calculate I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Final fallback: any other throwable, including one from encoding the request body,
            // is reported as a network error.
            SeldaroLogger.e(TAG, "calculate failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }
}
