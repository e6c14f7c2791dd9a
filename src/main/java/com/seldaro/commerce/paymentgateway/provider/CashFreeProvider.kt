/*
 * Forwards Cashfree payment create, capture, refund and lookup calls to a backend over HTTP and
 * reports the decoded outcome through a callback. Each public method starts a coroutine in the
 * shared scope, POSTs a JSON body to a path under serverBaseUrl, and decodes the reply with
 * ProviderTransport.json. A thrown error becomes a failure result instead of reaching the caller.
 * A result is flagged ambiguous when the request may have reached the server but no decodable
 * answer came back, so callers can tell a definite rejection from an unknown outcome.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Cashfree provider adapter. Sends requests to the backend at [serverBaseUrl]
 * and returns the parsed PaymentResult.
 *
 * All requests run in a supervisor scope on the default dispatcher with a
 * logging exception handler.
 */
class CashFreeProvider(internal val serverBaseUrl: String) : PaymentProvider {

    /**
     * Lowercased, this becomes the provider field in locally built results; "CashFree" turns into
     * "cashfree".
     */
    override val name: String = "CashFree"

    /**
     * One scope serves every call, so callbacks run on Default dispatcher threads and callers must
     * switch threads themselves. The SupervisorJob lets one failed launch, such as a throwing
     * onResult, leave other calls running.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Returns at once; onResult is invoked later, once per launch, unless the coroutine is
     * cancelled first.
     */
    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit
    ) {
        scope.launch {
            // PaymentConfig.isTestMode is read when the coroutine runs, not when createPayment is
            // called.
            val req = CashFreeCreateRequest(
                amount,
                currency,
                metadata,
                PaymentConfig.isTestMode,
                splits
            )
            val providerName = name.lowercase()
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url("$serverBaseUrl/api/payments/cashfree/create")
                    contentType(ContentType.Application.Json)
                    // A blank or whitespace-only key sends no Idempotency-Key header at all.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(req)
                }
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $code")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create rejected (HTTP $code)"
                )
            } catch (e: HttpRequestTimeoutException) {
                // Timeouts are caught before the Throwable branch, giving them their own message
                // while still marking the outcome unknown.
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create timed out \u2014 outcome unknown",
                    ambiguous = true
                )
            } catch (e: Throwable) {
                // Catches everything else, including a reply body that fails to decode as
                // PaymentResult, so a request that may have succeeded is reported as ambiguous.
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = providerName,
                    error = "Payment create could not be confirmed \u2014 outcome unknown",
                    ambiguous = true
                )
            }
            // Called outside the try, so an exception thrown by the callback is not turned into an
            // error result; it goes to the scope's exception handler.
            onResult(result)
        }
    }

    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit
    ) {
        scope.launch {
            val req = CashFreeCaptureRequest(paymentId, amount)
            val providerName = name.lowercase()
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url("$serverBaseUrl/api/payments/cashfree/capture")
                    contentType(ContentType.Application.Json)
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(req)
                }
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $code")
                // Unlike create, failure results keep the caller's paymentId, so the callback can
                // be matched to the payment it concerns.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture rejected (HTTP $code)"
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture timed out \u2014 outcome unknown",
                    ambiguous = true
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = providerName,
                    error = "Payment capture could not be confirmed \u2014 outcome unknown",
                    ambiguous = true
                )
            }
            onResult(result)
        }
    }

    /**
     * Follows the same flow as createPayment but yields a RefundResult with RefundStatus.FAILED on
     * error.
     */
    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit
    ) {
        scope.launch {
            // The request fields are copied into the Cashfree-specific body; its paymentId is also
            // kept separately for the error results.
            val body = CashFreeRefundRequest(
                request.paymentId, request.amount, request.reason, request.metadata
            )
            val paymentId = request.paymentId
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url("$serverBaseUrl/api/payments/cashfree/refund")
                    contentType(ContentType.Application.Json)
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                ProviderTransport.json.decodeFromString<RefundResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $code")
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund rejected (HTTP $code)"
                )
            } catch (e: Throwable) {
                // With no separate timeout branch here, a refund timeout lands in this branch and
                // is reported as an ambiguous failure.
                SeldaroLogger.e(TAG, "refund failed: ${e.message}", e)
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund could not be confirmed \u2014 outcome unknown",
                    ambiguous = true
                )
            }
            onResult(result)
        }
    }

    /**
     * The id goes straight into the path, so "pay_1" requests ".../api/payments/cashfree/pay_1".
     * Error handling is left to ProviderTransport.getPayment.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            val result = ProviderTransport.getPayment(
                TAG,
                name.lowercase(),
                "$serverBaseUrl/api/payments/cashfree/$paymentId",
                paymentId
            )
            onResult(result)
        }
    }

    companion object {
        /**
         * Used as the log tag and passed to the scope's logging exception handler.
         */
        private const val TAG = "CashFreeProvider"
    }
}
