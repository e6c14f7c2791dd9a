/*
 * Sends Stripe create, capture and refund requests as JSON POSTs to a payment server, and reads
 * payment status through a shared transport helper. Outcomes go to a callback instead of being
 * returned. Each public call launches a coroutine on a private supervisor scope and returns at
 * once, so onResult later runs on a Default dispatcher thread. Create and capture both go through
 * confirmPayment, which mirrors the refund flow but decodes a PaymentResult and gives timeouts
 * their own message. Errors become result objects: HTTP rejections are plain failures, other
 * errors are flagged ambiguous, and cancellation is rethrown so no callback fires.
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

/**
 * Stripe provider that forwards payment calls to the payment server at [serverBaseUrl].
 *
 * Every failure is reported through `onResult`: a rejected request (HTTP error) is a clean
 * failure, while any other error marks the outcome as unknown. Create and capture share
 * [confirmPayment]; refund has its own result type because it returns a refund, not a payment.
 */
class StripeProvider(
    private val serverBaseUrl: String,
) : PaymentProvider {

    companion object {
        private const val TAG = "StripeProvider"
    }

    /**
     * Its lowercased form, "stripe", is the provider value put into every PaymentResult built here
     * and passed to the status lookup.
     */
    override val name: String = "Stripe"

    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests in
     * flight. The handler logs anything that escapes a launch, such as an exception thrown by
     * onResult, which runs outside the try.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /**
     * Sends an empty payment id because none exists before creation. The test-mode flag is read
     * when this call is made, since the body is built while evaluating the arguments.
     */
    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) = confirmPayment(
        idempotencyKey = idempotencyKey,
        mutationName = "create",
        path = "/api/payments/stripe/create",
        paymentId = "",
        body = StripeCreateRequest(amount, currency, metadata, PaymentConfig.isTestMode, splits),
        onResult = onResult,
    )

    /**
     * Example: a 409 response yields the error "Payment capture rejected (HTTP 409)" with this
     * paymentId, and the ambiguous flag is not set on that path.
     */
    override fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) = confirmPayment(
        idempotencyKey = idempotencyKey,
        mutationName = "capture",
        path = "/api/payments/stripe/capture",
        paymentId = paymentId,
        body = StripeCaptureRequest(paymentId, amount),
        onResult = onResult,
    )

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        // Returns immediately; the result reaches onResult later, from a Default dispatcher
        // thread.
        scope.launch {
            val body = StripeRefundRequest(
                paymentIntentId = request.paymentId,
                amount = request.amount,
                reason = request.reason,
                metadata = request.metadata,
            )
            val requestUrl = "$serverBaseUrl/api/payments/stripe/refund"
            val paymentId = request.paymentId
            // Refund has no separate timeout branch, so a timeout lands in the Throwable branch
            // and is reported as ambiguous.
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(requestUrl)
                    contentType(ContentType.Application.Json)
                    // A blank key such as "" or "  " sends no Idempotency-Key header, so the
                    // request goes out without one.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // A body that fails to decode as RefundResult throws here and is reported by the
                // Throwable branch as ambiguous.
                ProviderTransport.json.decodeFromString<RefundResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates; a cancelled request gets no callback.
                throw e
            } catch (e: ResponseException) {
                // The server answered with an error status, so the refund is reported as FAILED
                // without the ambiguous flag.
                val status = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $status")
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund rejected (HTTP $status)",
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "refund failed: ${e.message}", e)
                RefundResult(
                    paymentId = paymentId,
                    status = RefundStatus.FAILED,
                    error = "Refund could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            // Called outside the try, so an exception from the callback is not turned into a
            // second result.
            onResult(result)
        }
    }

    /**
     * Delegates to the shared ProviderTransport lookup, passing provider "stripe" and the payment
     * URL under the stripe path.
     */
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) {
        scope.launch {
            onResult(
                ProviderTransport.getPayment(
                    tag = TAG,
                    provider = name.lowercase(),
                    url = "$serverBaseUrl/api/payments/stripe/$paymentId",
                    paymentId = paymentId,
                ),
            )
        }
    }

    /**
     * The reified T lets Ktor's setBody capture the concrete request type for serialization.
     * onResult is noinline because the launched coroutine holds on to it.
     */
    private inline fun <reified T : Any> confirmPayment(
        idempotencyKey: String,
        mutationName: String,
        path: String,
        paymentId: String,
        body: T,
        noinline onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            // Create has no payment id yet, so its failures carry an empty one.
            val provider = name.lowercase()
            val requestUrl = "$serverBaseUrl$path"
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(requestUrl)
                    contentType(ContentType.Application.Json)
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // A decode failure here skips the HTTP branches and ends in the Throwable branch
                // as an ambiguous error.
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                val status = e.response.status.value
                SeldaroLogger.e(TAG, "$mutationName: HTTP $status")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment $mutationName rejected (HTTP $status)",
                )
            } catch (e: HttpRequestTimeoutException) {
                // A timeout means the request may already have reached the server, so the outcome
                // is flagged ambiguous rather than plainly failed.
                SeldaroLogger.e(TAG, "$mutationName timed out: ${e.message}")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment $mutationName timed out — outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                // Covers network errors and decode failures alike. Example: a create whose
                // connection drops yields paymentId "" and the error "Payment create could not be
                // confirmed — outcome unknown".
                SeldaroLogger.e(TAG, "$mutationName failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment $mutationName could not be confirmed — outcome unknown",
                    ambiguous = true,
                )
            }
            // Runs once per call with whichever result the try or a catch branch produced.
            onResult(result)
        }
    }
}
