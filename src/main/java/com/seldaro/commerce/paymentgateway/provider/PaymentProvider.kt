package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.split.SplitPayment

/**
 * PaymentProvider — the contract every concrete provider must implement.
 */
interface PaymentProvider {

    /**
     * Abstract, so every provider must supply its own value. This contract does not require names
     * to be distinct or non-empty, so anything that tells providers apart by name relies on each
     * implementation choosing a different one.
     */
    val name: String

    /**
     * Create a new payment/order.
     */
    fun createPayment(
        amount: Long,
        currency: String,
        metadata: Map<String, String> = emptyMap(),
        splits: SplitPayment? = null,
        idempotencyKey: String = "",
        onResult: (PaymentResult) -> Unit,
    )

    /**
     * Get a payment by its ID.
     */
    fun getPayment(
        paymentId: String,
        onResult: (PaymentResult) -> Unit,
    )

    /**
     * Capture an already-authorised payment.
     */
    fun capturePayment(
        paymentId: String,
        amount: Long,
        idempotencyKey: String = "",
        onResult: (PaymentResult) -> Unit,
    )

    /**
     * Refund — full or partial.
     */
    fun refund(
        request: RefundRequest,
        idempotencyKey: String = "",
        onResult: (RefundResult) -> Unit,
    )
}
