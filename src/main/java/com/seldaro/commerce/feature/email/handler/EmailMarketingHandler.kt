package com.seldaro.commerce.feature.email.handler

import com.seldaro.commerce.feature.email.repository.IEmailMarketingRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * EmailMarketingHandler
 *
 * Holds the campaign state machine and the campaign rate calculations.
 *
 * ## Singleton Access
 * ```kotlin
 * val handler: EmailMarketingHandler = EmailMarketingHandler.shared()
 * ```
 */
class EmailMarketingHandler : DomainHandler<Any>() {

    /** Resolved from the Koin root scope when the handler is created. */
    val repository: IEmailMarketingRepository =
        KoinPlatform.getKoin().get<IEmailMarketingRepository>()

    // ─────────────────────────────────────────────────────────────────────────
    // Validation
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Validates that a campaign state transition is permitted by the state machine.
     * Unknown source states allow no transition.
     */
    fun isValidTransition(from: String, to: String): Boolean {
        // Matching is exact and case-sensitive, so an unlisted state such as "draft" returns false
        // rather than throwing.
        val allowed = validTransitions[from] ?: return false
        // SENT and CANCELLED map to empty sets and reject every target. No state lists itself, so
        // a same-state move is also false.
        return to in allowed
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Statistics helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** open_rate = (opened_count / sent_count) × 100 */
    fun calculateOpenRate(sentCount: Int, openedCount: Int): Double {
        // Guards a zero or negative denominator, which would otherwise yield NaN or Infinity.
        if (sentCount <= 0) return 0.0
        // Converting before dividing avoids integer truncation: 25 opened of 200 sent gives 12.5,
        // not 0. The result is not capped at 100.
        return openedCount.toDouble() / sentCount.toDouble() * 100.0
    }

    /** click_rate = (clicked_count / sent_count) × 100 */
    fun calculateClickRate(sentCount: Int, clickedCount: Int): Double {
        // Same zero-send guard as the open rate.
        if (sentCount <= 0) return 0.0
        return clickedCount.toDouble() / sentCount.toDouble() * 100.0
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Singleton
    // ─────────────────────────────────────────────────────────────────────────

    companion object {
        /** Allowed target states for each campaign state. */
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "DRAFT"     to setOf("SCHEDULED", "SENDING", "CANCELLED"),
            "SCHEDULED" to setOf("SENDING", "CANCELLED"),
            "SENDING"   to setOf("SENT", "CANCELLED"),
            "SENT"      to emptySet(),
            "PAUSED"    to setOf("SENDING", "CANCELLED"),
            "CANCELLED" to emptySet()
        )

        /**
         * Resolves the handler from the Koin root scope.
         *
         * ```kotlin
         * val handler: EmailMarketingHandler = EmailMarketingHandler.shared()
         * ```
         */
        fun shared(): EmailMarketingHandler =
            KoinPlatform.getKoin().get<EmailMarketingHandler>()
    }
}
