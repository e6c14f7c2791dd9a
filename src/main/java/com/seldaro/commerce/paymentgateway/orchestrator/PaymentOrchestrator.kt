/*
 * Routes payment operations to registered gateway providers through a FailoverRouter and reports
 * each result through a callback. pay asks the router for a provider for the preferred gateway,
 * offering the other registered gateways as fallbacks. If that attempt clearly fails,
 * retryWithFallback walks the remaining gateways one at a time, reusing one idempotency key for
 * every attempt, while an ambiguous outcome stops the walk. capture, refund and getStatus use only
 * the named gateway, with no fallback. pay and capture report each provider outcome back to the
 * router through recordOutcome, and refund and getStatus do not.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.commerce.paymentgateway.refund.RefundRequest
import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.feature.payment.gateways.PaymentGatewayRegistry
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import org.koin.mp.KoinPlatform

/**
 * With no argument the router is resolved from Koin, so Koin must be started before the
 * no-argument constructor runs.
 */
class PaymentOrchestrator(
    private val router: FailoverRouter = KoinPlatform.getKoin().get()
) {
    companion object {
        private const val TAG = "PaymentOrchestrator"

        /**
         * Resolves the orchestrator from Koin instead of constructing one directly.
         */
        fun shared(): PaymentOrchestrator = KoinPlatform.getKoin().get()
    }

    fun pay(request: PayRequest, onResult: (PayResponse) -> Unit) {
        // A gateway named in the request wins; otherwise the registry's active gateway becomes the
        // preferred one.
        val preferredGateway = request.preferredGateway ?: PaymentGatewayRegistry.activeGateway
        val fallbackList = buildFallbackList(preferredGateway)
        // A blank key is replaced by one built from the request and business id. The resulting key
        // is used for the first attempt and for every failover attempt, so each gateway sees the
        // same key for this payment.
        val idempotencyKey = request.idempotencyKey.ifBlank {
            IdempotencyKey.forRequest(
                operation = "pay",
                payload = request,
                userId = request.businessId
            )
        }

        // The router may return a gateway other than the preferred one, taken from fallbackList.
        // Null means it offered no provider at all, and the caller then gets an error attributed
        // to the preferred gateway.
        val primaryPick = router.selectProvider(preferredGateway, fallbackList)
        if (primaryPick == null) {
            onResult(
                PayResponse(
                    result = PaymentResult(
                        status = "error",
                        error = "No healthy payment gateway available"
                    ),
                    gatewayUsed = preferredGateway
                )
            )
            return
        }

        val (selectedGateway, provider) = primaryPick
        // Example: preferred A and the router returns B, so didFailover is true and failoverFrom
        // below is A.
        val didFailover = selectedGateway != preferredGateway

        SeldaroLogger.d(
            TAG,
            "Routing payment to ${selectedGateway.name} (amount=${request.amount} ${request.currency})"
        )

        provider.createPayment(
            amount = request.amount,
            currency = request.currency,
            metadata = request.metadata,
            splits = request.splits,
            idempotencyKey = idempotencyKey
        ) { result ->
            if (result != null && result.error == null) {
                // Success needs a non-null result with no error; a null result goes to the failure
                // branch and can trigger failover.
                router.recordOutcome(selectedGateway, success = true)
                onResult(
                    PayResponse(
                        result = result,
                        gatewayUsed = selectedGateway,
                        failoverAttempted = didFailover,
                        failoverFrom = if (didFailover) preferredGateway else null
                    )
                )
            } else {
                // The failure is recorded before the ambiguity check, so ambiguous outcomes also
                // count against this gateway.
                router.recordOutcome(selectedGateway, success = false)

                // Ambiguous outcome: it is unknown whether the charge happened, so
                // failing over to another gateway could charge twice. Return the
                // ambiguous result as is.
                if (result != null && result.ambiguous) {
                    SeldaroLogger.w(
                        TAG,
                        "Ambiguous ${selectedGateway.name} outcome — NOT failing over"
                    )
                    onResult(
                        PayResponse(
                            result = result,
                            gatewayUsed = selectedGateway,
                            failoverAttempted = didFailover,
                            failoverFrom = if (didFailover) preferredGateway else null
                        )
                    )
                    return@createPayment
                }

                // The list is rebuilt from the router's registered gateways at failure time and
                // excludes both the preferred gateway and the one just tried. Example: registered
                // A, B and C, preferred A, the router picked B and B failed, so only C remains.
                val remaining = buildFallbackList(preferredGateway)
                    .filter { it != selectedGateway }
                retryWithFallback(
                    request = request,
                    idempotencyKey = idempotencyKey,
                    originalPreferred = preferredGateway,
                    remaining = remaining,
                    onResult = onResult
                )
            }
        }
    }

    /**
     * Tries the head of remaining and recurses on the tail after a gateway is unavailable or
     * clearly fails, so each listed gateway is tried at most once per payment. The recursion depth
     * grows with the number of gateways.
     */
    private fun retryWithFallback(
        request: PayRequest,
        idempotencyKey: String,
        originalPreferred: PaymentGateway,
        remaining: List<PaymentGateway>,
        onResult: (PayResponse) -> Unit
    ) {
        if (remaining.isEmpty()) {
            SeldaroLogger.e(
                TAG,
                "All gateways exhausted for payment of ${request.amount} ${request.currency}"
            )
            // When the list is exhausted, the response names the original preferred gateway as
            // both gatewayUsed and failoverFrom, because no gateway succeeded.
            onResult(
                PayResponse(
                    result = PaymentResult(
                        status = "error",
                        error = "All payment gateways failed"
                    ),
                    gatewayUsed = originalPreferred,
                    failoverAttempted = true,
                    failoverFrom = originalPreferred
                )
            )
            return
        }

        val next = remaining.first()
        // An empty fallback list asks the router for this exact gateway only. A null pick skips it
        // without recording any outcome.
        val pick = router.selectProvider(next, emptyList())
        if (pick == null) {
            retryWithFallback(
                request, idempotencyKey, originalPreferred,
                remaining.drop(1), onResult
            )
            return
        }

        val (gateway, provider) = pick
        SeldaroLogger.d(TAG, "Failover: retrying payment with ${gateway.name}")

        provider.createPayment(
            amount = request.amount,
            currency = request.currency,
            metadata = request.metadata,
            splits = request.splits,
            idempotencyKey = idempotencyKey
        ) { result ->
            if (result != null && result.error == null) {
                router.recordOutcome(gateway, success = true)
                onResult(
                    PayResponse(
                        result = result,
                        gatewayUsed = gateway,
                        failoverAttempted = true,
                        failoverFrom = originalPreferred
                    )
                )
            } else {
                router.recordOutcome(gateway, success = false)
                // As in pay, an ambiguous result ends the walk and is returned as is; only a clear
                // failure or a null result moves on to the next gateway.
                if (result != null && result.ambiguous) {
                    SeldaroLogger.w(TAG, "Ambiguous ${gateway.name} outcome — NOT failing over")
                    onResult(
                        PayResponse(
                            result = result,
                            gatewayUsed = gateway,
                            failoverAttempted = true,
                            failoverFrom = originalPreferred
                        )
                    )
                    return@createPayment
                }
                retryWithFallback(
                    request, idempotencyKey, originalPreferred,
                    remaining.drop(1), onResult
                )
            }
        }
    }

    /**
     * Capture goes only to the given gateway, with no failover, and its outcome is recorded with
     * the router.
     */
    fun capture(
        paymentId: String,
        amount: Long,
        gateway: PaymentGateway,
        onResult: (PayResponse) -> Unit
    ) {
        val pick = router.selectProvider(gateway, emptyList())
        if (pick == null) {
            onResult(
                PayResponse(
                    result = PaymentResult(
                        status = "error",
                        error = "Gateway ${gateway.name} not available"
                    ),
                    gatewayUsed = gateway
                )
            )
            return
        }
        val (g, provider) = pick
        // The idempotency key is built from the payment id and the amount, so a repeated capture
        // of the same amount for the same payment passes the same inputs.
        provider.capturePayment(
            paymentId = paymentId,
            amount = amount,
            idempotencyKey = IdempotencyKey.forRequest("capture", "$paymentId:$amount", paymentId)
        ) { result ->
            val ok = result != null && result.error == null
            router.recordOutcome(g, success = ok)
            // A null result becomes a bare error result with no message, and it was already
            // counted as a failure above.
            onResult(
                PayResponse(
                    result = result ?: PaymentResult(status = "error"),
                    gatewayUsed = g
                )
            )
        }
    }

    /**
     * Refunds use only the given gateway. The provider's result goes straight to onResult, and no
     * outcome is recorded with the router.
     */
    fun refund(
        request: RefundRequest,
        gateway: PaymentGateway,
        onResult: (RefundResult) -> Unit
    ) {
        val pick = router.selectProvider(gateway, emptyList())
        if (pick == null) {
            onResult(
                RefundResult(
                    paymentId = request.paymentId,
                    status = RefundStatus.FAILED,
                    error = "Gateway ${gateway.name} not available"
                )
            )
            return
        }
        val (_, provider) = pick
        // The key is built from the whole refund request, with the payment id passed as the user
        // id.
        val idempotencyKey = IdempotencyKey.forRequest(
            operation = "refund",
            payload = request,
            userId = request.paymentId
        )
        provider.refund(request, idempotencyKey, onResult)
    }

    /**
     * Looks up a payment on the named gateway only and passes the provider's result through
     * unchanged.
     */
    fun getStatus(
        paymentId: String,
        gateway: PaymentGateway,
        onResult: (PaymentResult) -> Unit
    ) {
        val pick = router.selectProvider(gateway, emptyList())
        if (pick == null) {
            onResult(
                PaymentResult(
                    paymentId = paymentId,
                    status = "error",
                    error = "Gateway ${gateway.name} not available"
                )
            )
            return
        }
        val (_, provider) = pick
        provider.getPayment(paymentId, onResult)
    }

    /**
     * Registration goes through the router, whose registered gateways are the list that
     * buildFallbackList reads.
     */
    fun registerProvider(gateway: PaymentGateway, provider: PaymentProvider) {
        router.registerProvider(gateway, provider)
    }

    /**
     * Returns every gateway registered with the router except the preferred one, in the order the
     * router gives them.
     */
    private fun buildFallbackList(preferred: PaymentGateway): List<PaymentGateway> {
        return router.registeredGateways()
            .filter { it != preferred }
    }
}
