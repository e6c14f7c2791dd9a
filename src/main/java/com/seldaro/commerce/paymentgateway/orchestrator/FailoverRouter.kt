package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import com.seldaro.core.log.SeldaroLogger

/**
 * Circuit breaker pattern for payment gateways.
 *
 * 3-state machine:
 *   CLOSED:  all requests pass → healthy
 *   OPEN:    after N consecutive failures → requests rejected
 *   HALF_OPEN: after cooldown → requests pass as probes
 *
 * If gateway recovers → CLOSED. If probe fails → OPEN again.
 */
class FailoverRouter {

    companion object { private const val TAG = "FailoverRouter" }

    private val healthMap = mutableMapOf<PaymentGateway, GatewayHealth>()
    private val providerMap = mutableMapOf<PaymentGateway, PaymentProvider>()

    fun registerProvider(gateway: PaymentGateway, provider: PaymentProvider) {
        providerMap[gateway] = provider
        // Existing health is kept, so re-registering a provider doesn't reset its failure count or
        // circuit state.
        if (healthMap[gateway] == null) healthMap[gateway] = GatewayHealth(gateway)
    }

    /**
     * Select the best provider for [preferred] gateway.
     * If preferred is unhealthy (circuit OPEN), try next in priority list.
     * Returns null if ALL gateways are exhausted.
     */
    fun selectProvider(
        preferred: PaymentGateway,
        fallbacks: List<PaymentGateway> = emptyList(),
    ): Pair<PaymentGateway, PaymentProvider>? {
        val priority = listOf(preferred) + fallbacks
        for (gw in priority) {
            // Gateways without a registered provider are skipped without a log line.
            val provider = providerMap[gw] ?: continue
            // Reading isHealthy can move an OPEN circuit to HALF_OPEN, so selection itself changes
            // state.
            val health = healthMap.getOrPut(gw) { GatewayHealth(gw) }
            if (health.isHealthy) return gw to provider
            SeldaroLogger.w(TAG, "Gateway ${gw.name} is unhealthy (${health.state}), trying next")
        }
        SeldaroLogger.e(TAG, "All gateways exhausted: ${priority.map { it.name }}")
        return null
    }

    fun recordOutcome(gateway: PaymentGateway, success: Boolean) {
        // Outcomes for unregistered gateways still create health entries, though
        // registeredGateways() won't list them.
        val health = healthMap.getOrPut(gateway) { GatewayHealth(gateway) }
        if (success) {
            health.recordSuccess()
        } else {
            health.recordFailure()
            SeldaroLogger.w(TAG, "Gateway ${gateway.name} failure #${health.consecutiveFailures} — state: ${health.state}")
        }
    }

    fun getHealth(gateway: PaymentGateway): GatewayHealth? = healthMap[gateway]

    /**
     * Returns a copy, so later registrations don't show up in a set already handed out.
     */
    fun registeredGateways(): Set<PaymentGateway> = providerMap.keys.toSet()
}
