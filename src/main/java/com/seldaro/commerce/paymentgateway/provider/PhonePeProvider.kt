/*
 * Sends PhonePe create, capture and refund requests to the app's own server as JSON POSTs, and
 * fetches payment status through ProviderTransport.getPayment. Each call runs on its own coroutine
 * in one shared scope and reports back only through its onResult callback. Create, capture and
 * refund turn failures into result objects instead of throwing. A ResponseException means the
 * server answered with an error status, so that result is definite. A timeout or any other failure
 * is flagged ambiguous, because the request may already have been processed.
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
 * PhonePe implementation of [PaymentProvider].
 *
 * A non-blank idempotency key is sent as the `Idempotency-Key` header.
 */
class PhonePeProvider(private val serverBaseUrl: String) : PaymentProvider {

    override val name: String = "PhonePe"

    /**
     * SupervisorJob keeps one failed call from cancelling the calls running beside it. The logging
     * handler receives exceptions that escape a coroutine, such as one thrown from inside an
     * onResult callback.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    override fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String>,
        splits: SplitPayment?,
        idempotencyKey: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            // PaymentConfig.isTestMode is read when the coroutine runs, not when createPayment is
            // called.
            val body = PhonePeCreateRequest(amount, currency, metadata, PaymentConfig.isTestMode)
            // Gives "phonepe", which is copied into every error result built below.
            val provider = name.lowercase()
            val endpoint = "${serverBaseUrl}/api/payments/phonepe/create"
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    // An empty or whitespace-only key sends no header at all, so the server has no
                    // key to match a retried request against.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                // If decoding fails, the Throwable branch handles it, so a payment the server
                // accepted is still reported as ambiguous.
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // The paymentId is left empty because no ID came back. For example, a 400 reply
                // yields error "Payment create rejected (HTTP 400)" with ambiguous left unset.
                val status = e.response.status.value
                SeldaroLogger.e(TAG, "create: HTTP $status")
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create rejected (HTTP $status)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "create timed out: ${e.message}")
                // The request may have reached the server, so the outcome is unknown.
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create timed out \u2014 outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                // This branch covers failures such as a dropped connection, where it is unknown
                // whether the server acted.
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                PaymentResult(
                    paymentId = "",
                    status = "error",
                    provider = provider,
                    error = "Payment create could not be confirmed \u2014 outcome unknown",
                    ambiguous = true,
                )
            }
            // The callback runs on a Dispatchers.Default worker thread, so UI callers must switch
            // threads themselves.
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
            // Unlike create, capture echoes the caller's paymentId in every error result, so the
            // caller can match the failure to its payment.
            val body = PhonePeCaptureRequest(paymentId, amount)
            val provider = name.lowercase()
            val endpoint = "${serverBaseUrl}/api/payments/phonepe/capture"
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    // The same blank-key rule as in create applies here.
                    if (idempotencyKey.isNotBlank()) {
                        header("Idempotency-Key", idempotencyKey)
                    }
                    setBody(body)
                }
                ProviderTransport.json.decodeFromString<PaymentResult>(response.bodyAsText())
            } catch (e: CancellationException) {
                // The same ordering rule applies: this catch must stay ahead of the Throwable
                // catch.
                throw e
            } catch (e: ResponseException) {
                val status = e.response.status.value
                SeldaroLogger.e(TAG, "capture: HTTP $status")
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture rejected (HTTP $status)",
                )
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "capture timed out: ${e.message}")
                // The capture may have gone through even though the call timed out, so the result
                // is marked ambiguous.
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture timed out \u2014 outcome unknown",
                    ambiguous = true,
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "capture failed: ${e.message}", e)
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    provider = provider,
                    error = "Payment capture could not be confirmed \u2014 outcome unknown",
                    ambiguous = true,
                )
            }
            // This callback also runs on a Dispatchers.Default worker thread.
            onResult(result)
        }
    }

    override fun refund(
        request: RefundRequest,
        idempotencyKey: String,
        onResult: (RefundResult) -> Unit,
    ) {
        scope.launch {
            // Only the payment ID, amount and reason from the RefundRequest are sent to the
            // server.
            val body = PhonePeRefundRequest(request.paymentId, request.amount, request.reason)
            val endpoint = "${serverBaseUrl}/api/payments/phonepe/refund"
            val paymentId = request.paymentId
            val result = try {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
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
                val status = e.response.status.value
                SeldaroLogger.e(TAG, "refund: HTTP $status")
                // Failed refunds are reported with RefundStatus.FAILED, not with a status string.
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
                    error = "Refund could not be confirmed \u2014 outcome unknown",
                    ambiguous = true,
                )
            }
            // This callback runs on a Dispatchers.Default worker thread, like the others.
            onResult(result)
        }
    }

    override fun getPayment(
        paymentId: String,
        onResult: (PaymentResult) -> Unit,
    ) {
        scope.launch {
            // The paymentId is placed directly into the path. For example, "pay_1" becomes
            // "{serverBaseUrl}/api/payments/phonepe/pay_1".
            onResult(
                ProviderTransport.getPayment(
                    TAG,
                    name.lowercase(),
                    "${serverBaseUrl}/api/payments/phonepe/$paymentId",
                    paymentId,
                ),
            )
        }
    }

    companion object {
        /**
         * This tag is used for the log lines in this class and is also passed to
         * ProviderTransport.getPayment.
         */
        private const val TAG = "PhonePeProvider"
    }
}
