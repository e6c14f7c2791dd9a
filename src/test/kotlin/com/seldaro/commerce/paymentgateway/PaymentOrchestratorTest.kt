/*
 * Exercises PaymentOrchestrator and FailoverRouter with providers that answer at once with a fixed
 * result. The tests cover failover after a plain failure and no failover after an ambiguous one.
 * They also cover opening and closing a gateway's circuit from recorded outcomes, and refunds sent
 * only to the gateway named. Each test builds its own router, registers providers per gateway,
 * then checks the response and the router's health records.
 */
package com.seldaro.commerce.paymentgateway

import com.seldaro.commerce.paymentgateway.orchestrator.CircuitState
import com.seldaro.commerce.paymentgateway.orchestrator.FailoverRouter
import com.seldaro.commerce.paymentgateway.orchestrator.PayRequest
import com.seldaro.commerce.paymentgateway.orchestrator.PayResponse
import com.seldaro.commerce.paymentgateway.orchestrator.PaymentOrchestrator
import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A provider that answers every payment with [result] and counts the calls. */
private class FixedProvider(override val name: String, val result: PaymentResult) : PaymentProvider {
    /**
     * This counts createPayment calls only. A zero count shows the orchestrator never tried this
     * provider.
     */
    var calls = 0
    override fun createPayment(
        amount: Long, currency: String, metadata: Map<String, String>, splits: SplitPayment?,
        idempotencyKey: String, onResult: (PaymentResult) -> Unit,
    ) { calls++; onResult(result) }
    override fun getPayment(paymentId: String, onResult: (PaymentResult) -> Unit) = onResult(result)
    override fun capturePayment(paymentId: String, amount: Long, idempotencyKey: String, onResult: (PaymentResult) -> Unit) = onResult(result)
    /**
     * A refund always reports PROCESSED for the requested amount, or 0 when the request names no
     * amount, whatever `result` holds.
     */
    override fun refund(request: RefundRequest, idempotencyKey: String, onResult: (RefundResult) -> Unit) =
        onResult(RefundResult(paymentId = request.paymentId, status = RefundStatus.PROCESSED, amount = request.amount ?: 0))
}

class PaymentOrchestratorTest {
    private val failed = PaymentResult(status = "error", error = "declined")
    private val paid = PaymentResult(paymentId = "pay_1", status = "captured")

    /**
     * The providers call back inline, so `response` is already set when pay returns. If a callback
     * were deferred, `response!!` would throw.
     */
    private fun pay(router: FailoverRouter): PayResponse {
        var response: PayResponse? = null
        PaymentOrchestrator(router).pay(PayRequest(businessId = "b1", amount = 500, preferredGateway = PaymentGateway.RAZORPAY)) { response = it }
        return response!!
    }

    @Test
    fun failedGatewayFailsOverToTheNextOne() {
        val router = FailoverRouter()
        router.registerProvider(PaymentGateway.RAZORPAY, FixedProvider("Razorpay", failed))
        router.registerProvider(PaymentGateway.STRIPE, FixedProvider("Stripe", paid))

        val response = pay(router)

        assertEquals(PaymentGateway.STRIPE, response.gatewayUsed)
        assertEquals("pay_1", response.result.paymentId)
        // With RAZORPAY preferred and failing, the response comes from STRIPE and records that
        // failover started from RAZORPAY.
        assertTrue(response.failoverAttempted)
        assertEquals(PaymentGateway.RAZORPAY, response.failoverFrom)
        // The one failed attempt leaves RAZORPAY's health at one consecutive failure.
        assertEquals(1, router.getHealth(PaymentGateway.RAZORPAY)!!.consecutiveFailures)
    }

    @Test
    fun ambiguousOutcomeIsNotRetriedElsewhere() {
        val router = FailoverRouter()
        val stripe = FixedProvider("Stripe", paid)
        // The same declined result is marked ambiguous here. The orchestrator is expected to
        // return it from RAZORPAY as it is and never call STRIPE, which the zero call count
        // checks.
        router.registerProvider(PaymentGateway.RAZORPAY, FixedProvider("Razorpay", failed.copy(ambiguous = true)))
        router.registerProvider(PaymentGateway.STRIPE, stripe)

        val response = pay(router)

        assertEquals(PaymentGateway.RAZORPAY, response.gatewayUsed)
        assertTrue(response.result.ambiguous)
        assertEquals(0, stripe.calls)
    }

    @Test
    fun openCircuitRoutesAroundTheGatewayAndSuccessClosesIt() {
        val router = FailoverRouter()
        router.registerProvider(PaymentGateway.RAZORPAY, FixedProvider("Razorpay", paid))
        router.registerProvider(PaymentGateway.STRIPE, FixedProvider("Stripe", paid))
        // Five recorded failures are enough to move RAZORPAY's circuit to OPEN without any payment
        // being made.
        repeat(5) { router.recordOutcome(PaymentGateway.RAZORPAY, success = false) }

        assertEquals(CircuitState.OPEN, router.getHealth(PaymentGateway.RAZORPAY)!!.state)
        // With the preferred gateway's circuit open, selection returns the first fallback in the
        // list. The pair's first element is the gateway.
        assertEquals(PaymentGateway.STRIPE, router.selectProvider(PaymentGateway.RAZORPAY, listOf(PaymentGateway.STRIPE))!!.first)

        // A single recorded success is enough for RAZORPAY to be chosen again even with no
        // fallback list given.
        router.recordOutcome(PaymentGateway.RAZORPAY, success = true)
        assertEquals(PaymentGateway.RAZORPAY, router.selectProvider(PaymentGateway.RAZORPAY)!!.first)
    }

    @Test
    fun refundGoesToTheNamedGatewayOnly() {
        val router = FailoverRouter()
        router.registerProvider(PaymentGateway.STRIPE, FixedProvider("Stripe", paid))
        val orchestrator = PaymentOrchestrator(router)

        var partial: RefundResult? = null
        // The partial refund of 200 goes to STRIPE, and the result carries that amount back.
        orchestrator.refund(RefundRequest(paymentId = "pay_1", amount = 200), PaymentGateway.STRIPE) { partial = it }
        assertEquals(RefundStatus.PROCESSED, partial!!.status)
        assertEquals(200L, partial!!.amount)

        var missing: RefundResult? = null
        // No provider is registered for CASHFREE, so the refund fails with an error message
        // instead of moving to STRIPE.
        orchestrator.refund(RefundRequest(paymentId = "pay_1"), PaymentGateway.CASHFREE) { missing = it }
        assertEquals(RefundStatus.FAILED, missing!!.status)
        assertFalse(missing!!.error.isNullOrEmpty())
    }
}
