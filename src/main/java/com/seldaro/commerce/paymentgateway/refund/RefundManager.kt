/*
 * Sends refunds to whichever provider PaymentConfig reports as active. fullRefund and
 * partialRefund both build a RefundRequest and pass it through refund; the only difference is a
 * null amount versus a given one. Results go back through onResult.
 */
package com.seldaro.commerce.paymentgateway.refund

import com.seldaro.commerce.paymentgateway.config.PaymentConfig
import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.core.network.IdempotencyKey

object RefundManager {

    fun refund(request: RefundRequest, onResult: (RefundResult) -> Unit) {
        // With no active provider, onResult gets a FAILED result at once and the method returns
        // without calling any provider.
        val provider: PaymentProvider = PaymentConfig.activeProvider
            ?: return onResult(
                RefundResult(
                    paymentId = request.paymentId,
                    status = RefundStatus.FAILED,
                    error = "No payment provider configured"
                )
            )

        // The idempotency key is built from the "refund" label and the request, with paymentId
        // passed as userId.
        provider.refund(
            request = request,
            idempotencyKey = IdempotencyKey.forRequest("refund", request, userId = request.paymentId),
            onResult = onResult
        )
    }

    fun fullRefund(paymentId: String, reason: String = "", onResult: (RefundResult) -> Unit) {
        refund(RefundRequest(paymentId = paymentId, amount = null, reason = reason), onResult)
    }

    fun partialRefund(
        paymentId: String,
        amount: Long,
        reason: String = "",
        onResult: (RefundResult) -> Unit
    ) {
        refund(RefundRequest(paymentId = paymentId, amount = amount, reason = reason), onResult)
    }
}
