/*
 * Forwards Razorpay payment operations (create, capture, refund and lookup) to backend endpoints
 * and hands each outcome to a caller-supplied callback from a background coroutine. Each public
 * call launches a job on one shared scope, builds a request body, POSTs it as JSON with an
 * optional Idempotency-Key header, and decodes the response text with ProviderTransport.json.
 * Failures become result objects instead of exceptions. A ResponseException becomes a plain error
 * carrying the HTTP code, while timeouts and other errors are flagged ambiguous because the
 * backend may already have acted. Lookups are handed wholly to ProviderTransport.getPayment. The
 * scope is the only shared state, so calls run independently and may finish in any order.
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Razorpay provider that acts as a client of the backend: create, capture and
 * refund are POSTed to the backend and payments are looked up there by id.
 * Calls return immediately and report their outcome through `onResult`.
 *
 * @param serverBaseUrl base URL of the backend, e.g. `https://api.backend.example`.
 */
public class RazorpayProvider(private val serverBaseUrl: String) : PaymentProvider {
    /**
     * The lowercased form, "razorpay", is the provider value recorded in every result built here.
     */
    override val name: String = "Razorpay"

    /**
     * SupervisorJob keeps one failed job from cancelling the scope and, with it, every other
     * pending call. Dispatchers.Default means onResult runs on a background thread, so callers
     * that touch UI must switch threads themselves.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        // Returns at once, and the outcome reaches the caller only through onResult.
        scope.launch {
            // PaymentConfig.isTestMode is read when the job runs, not when createPayment is
            // called.
            val body = RazorpayCreateRequest(
                amount = amount,
                currency = currency,
                metadata = metadata,
                isTestMode = PaymentConfig.isTestMode,
                splits = splits,
            )
            val provider = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/razorpay/create") {
                    contentType(ContentType.Application.Json)
                    // A blank key sends no header at all, so that request carries no idempotency
                    // key to the backend.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // If the body fails to decode, the error falls to the Throwable branch below and
                // is reported as ambiguous, even though the POST itself returned.
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the job. Without it, the Throwable
                // branch would swallow cancellation and report a failure.
                throw e
            } catch (e: ResponseException) {
                // The backend answered with a status, so this result is not marked ambiguous and
                // the create is treated as rejected.
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $code")
                // paymentId is empty because no payment exists yet to name.
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                // The request may have reached the backend, so the outcome is unknown.
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                // Catches everything else, such as a dropped connection after the request was
                // sent. This branch must stay last, or it would shadow the specific branches
                // above.
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            // Called outside the try, so an exception thrown by onResult itself is not turned into
            // a result and goes to the scope's exception handler instead.
            onResult(result)
        }
    }

    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            // Unlike create, capture sends only the payment id and amount, with no metadata or
            // test-mode flag.
            val body = RazorpayCaptureRequest(paymentId, amount)
            val provider = name.lowercase()
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/razorpay/capture") {
                    contentType(ContentType.Application.Json)
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val code = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $code")
                // Error results echo the caller's paymentId so the caller can match them to the
                // payment being captured.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture rejected (HTTP $code)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                // The request may have reached the backend, so the outcome is unknown.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        scope.launch {
            // The request's paymentId, amount, reason and metadata are copied into the backend's
            // refund body.
            val body = RazorpayRefundRequest(
                paymentId = request.paymentId,
                amount = request.amount,
                reason = request.reason,
                metadata = request.metadata,
            )
            val paymentId = request.paymentId
            val result = try {
                val response = seldaroClient.post("$serverBaseUrl/api/payments/razorpay/refund") {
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
                    error = "Refund rejected (HTTP $code)",
                )
            } catch (e: Throwable) {
                // There is no separate timeout branch here, so a refund timeout lands in this
                // catch and is reported as FAILED and ambiguous. Callers should check ambiguous
                // before treating FAILED as final.
                SeldaroLogger.e(TAG, "refund failed: ${e.message}", e)
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            onResult(result)
        }
    }

    /**
     * Appends paymentId to the path as given. Error handling and decoding happen inside
     * ProviderTransport.getPayment, whose result is passed straight to onResult.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            onResult(
                ProviderTransport.getPayment(
                    tag = TAG,
                    provider = name.lowercase(),
                    url = "$serverBaseUrl/api/payments/razorpay/$paymentId",
                    paymentId = paymentId,
                ),
            )
        }
    }

    companion object {
        /**
         * Log tag used by every message this class writes.
         */
        private const val TAG = "RazorpayProvider"
    }
}
