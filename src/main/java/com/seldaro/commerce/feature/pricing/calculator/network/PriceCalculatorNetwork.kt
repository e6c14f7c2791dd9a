/*
 * Sends price calculation requests as JSON POSTs to the pricing "calculate/" endpoint and turns
 * the replies into results. Two entry points share the same JSON instance, URL builder and a fresh
 * idempotency key per call. The callback variant runs on a class-owned coroutine scope and reduces
 * every failure to null. The suspend variant runs on the caller's coroutine and maps each failure
 * kind to a typed ApiError inside a Result.
 */
package com.seldaro.commerce.feature.pricing.calculator.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PriceCalculatorNetwork : IPriceCalculatorNetwork{
    private val json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or other in-flight calls;
     * uncaught throwables go to the handler attached here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
    /**
     * Resolved from the shared config on every call, so endpoint changes apply to the next
     * request.
     */
    private fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/pricing/", action)

    companion object {
        private const val TAG = "PriceCalculatorNetwork"

        // Returns whatever Koin is configured to supply, so whether callers share one instance
        // depends on that definition.
        fun shared(): PriceCalculatorNetwork = KoinPlatform.getKoin().get<PriceCalculatorNetwork>()
    }

    /**
     * Calculates a price and passes the response, or null on any failure, to [onResult].
     */
    override fun calculatePrice(request: PriceCalculationRequest,onResult: (PriceCalculationResponse?) -> Unit) {
        scope.launch{
            // Becomes true only after a successful decode, just before onResult runs; the catch
            // block uses it to tell a callback failure from a request failure.
            var delivered = false
            try {
                val requestId = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("calculate/")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", requestId)
                    setBody(json.encodeToString(PriceCalculationRequest.serializer(), request))
                }
                val raw = response.bodyAsText()
                // Checked before the status, so a blank body yields null whatever the HTTP code.
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "calculatePrice: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG,  "calculatePrice: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "calculatePrice: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // Decodes as a nullable type, so a literal JSON null body is passed on as null; a
                // decode exception skips the flag and ends in the catch with null.
                onResult(
                    json.decodeFromString<PriceCalculationResponse?>(raw).also { delivered = true }
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown. An exception thrown by onResult after delivery is also
                // rethrown, to the scope's handler, instead of calling onResult a second time with
                // null.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "calculatePrice failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /** Suspend variant preserving typed errors. */
    suspend fun calculatePriceAsync(request: PriceCalculationRequest): Result<PriceCalculationResponse> {
        // Created before the try, so any failure mapping below belongs to the single request that
        // carried this key.
        val requestId = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("calculate/")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(json.encodeToString(PriceCalculationRequest.serializer(), request))
            }
            val statusCode = response.status.value
            // Failure from reading the body returns at once with that error, before the status is
            // examined.
            val raw = response.readCappedResponseBody(
                TAG,
                "calculatePrice",
            ).getOrElse { return Result.failure(it) }
            // Status is checked before blankness here, so an empty error body still maps through
            // apiErrorForErrorBody with its code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "calculatePrice: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, raw)
                )
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "calculatePrice: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // Decode errors are caught here so they become a Server "decode_error" with the 2xx
            // code instead of falling to the generic Network branch below.
            val parsed = try {
                json.decodeFromString<PriceCalculationResponse>(raw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "calculatePrice: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
            SeldaroLogger.d(TAG, "calculatePrice: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "calculatePrice"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "calculatePrice timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "calculatePrice I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "calculatePrice failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
