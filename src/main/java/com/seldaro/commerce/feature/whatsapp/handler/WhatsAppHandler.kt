/*
 * Checks WhatsApp template and message status changes against fixed transition tables, checks
 * phone numbers against a strict pattern, and turns counts into percentage rates. Both the handler
 * and its repository are taken from the Koin root scope, so shared() returns whatever instance
 * that scope holds.
 */
package com.seldaro.commerce.feature.whatsapp.handler

import com.seldaro.commerce.feature.whatsapp.repository.IWhatsAppRepository
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessageStatus
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateStatus
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

// MARK: - WhatsApp Handler
class WhatsAppHandler : DomainHandler<Any>() {

    /**
     * Resolved once, when the handler is built; construction fails if the root scope has no
     * IWhatsAppRepository.
     */
    val repository: IWhatsAppRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<IWhatsAppRepository>()

    companion object {
        fun shared(): WhatsAppHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get<WhatsAppHandler>()

        // A rejected template may return to pending, but an approved template has no further
        // moves.
        private val validTemplateTransitions: Map<WhatsAppTemplateStatus, Set<WhatsAppTemplateStatus>> = mapOf(
            WhatsAppTemplateStatus.PENDING to setOf(WhatsAppTemplateStatus.APPROVED, WhatsAppTemplateStatus.REJECTED),
            WhatsAppTemplateStatus.APPROVED to emptySet(),
            WhatsAppTemplateStatus.REJECTED to setOf(WhatsAppTemplateStatus.PENDING)
        )

        // Messages only advance: SENT to DELIVERED to READ, with FAILED reachable from SENT or
        // DELIVERED. READ and FAILED are final.
        private val validMessageTransitions: Map<WhatsAppMessageStatus, Set<WhatsAppMessageStatus>> = mapOf(
            WhatsAppMessageStatus.SENT to setOf(WhatsAppMessageStatus.DELIVERED, WhatsAppMessageStatus.FAILED),
            WhatsAppMessageStatus.DELIVERED to setOf(WhatsAppMessageStatus.READ, WhatsAppMessageStatus.FAILED),
            WhatsAppMessageStatus.READ to emptySet(),
            WhatsAppMessageStatus.FAILED to emptySet()
        )
    }

    /**
     * A status missing from the table yields false rather than an error. A same-status move such
     * as PENDING to PENDING is also false.
     */
    fun isValidTemplateTransition(from: WhatsAppTemplateStatus, to: WhatsAppTemplateStatus): Boolean =
        validTemplateTransitions[from]?.contains(to) ?: false

    fun isValidMessageTransition(from: WhatsAppMessageStatus, to: WhatsAppMessageStatus): Boolean =
        validMessageTransitions[from]?.contains(to) ?: false

    fun isValidPhoneNumber(phone: String): Boolean {
        // Needs a plus sign, a non-zero digit, then 1 to 14 more digits. So "+12" is the shortest
        // match, and "+0…" or a number without the plus fails.
        val pattern = Regex("^\\+[1-9]\\d{1,14}$")
        return pattern.matches(phone)
    }

    /**
     * A sent count of zero or less returns 0.0 instead of dividing. For example, 45 delivered of
     * 50 sent gives 90.0.
     */
    fun calculateDeliveryRate(sentCount: Int, deliveredCount: Int): Double {
        if (sentCount <= 0) return 0.0
        return (deliveredCount.toDouble() / sentCount) * 100.0
    }

    /**
     * Measured against delivered, not sent: 30 read of 40 delivered gives 75.0.
     */
    fun calculateReadRate(deliveredCount: Int, readCount: Int): Double {
        if (deliveredCount <= 0) return 0.0
        return (readCount.toDouble() / deliveredCount) * 100.0
    }
}
