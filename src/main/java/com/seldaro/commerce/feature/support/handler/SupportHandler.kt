/*
 * Validates support ticket data held as plain strings. It checks status changes against a fixed
 * transition table, checks priorities and categories against fixed sets, and maps priorities to
 * sortable weights. The handler and its repository both come from the Koin root scope, so their
 * definitions must be registered before shared() or the constructor runs. Reopening a closed
 * ticket is handled apart from the table, through canReopen and reopenTargetStatus.
 */
package com.seldaro.commerce.feature.support.handler

import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class SupportHandler : DomainHandler<Any>() {
    companion object {
        // Ticket status
        const val STATUS_OPEN = "OPEN"
        const val STATUS_IN_PROGRESS = "IN_PROGRESS"
        const val STATUS_WAITING_ON_CUSTOMER = "WAITING_ON_CUSTOMER"
        const val STATUS_RESOLVED = "RESOLVED"
        const val STATUS_CLOSED = "CLOSED"

        // Ticket priority
        const val PRIORITY_LOW = "LOW"
        const val PRIORITY_MEDIUM = "MEDIUM"
        const val PRIORITY_HIGH = "HIGH"
        const val PRIORITY_URGENT = "URGENT"

        // Ticket category
        const val CATEGORY_ORDER = "ORDER"
        const val CATEGORY_PAYMENT = "PAYMENT"
        const val CATEGORY_PRODUCT = "PRODUCT"
        const val CATEGORY_SHIPPING = "SHIPPING"
        const val CATEGORY_RETURN = "RETURN"
        const val CATEGORY_ACCOUNT = "ACCOUNT"
        const val CATEGORY_OTHER = "OTHER"

        // Valid status transitions: from -> set of allowed targets
        private val validTransitions = mapOf(
            STATUS_OPEN to setOf(STATUS_IN_PROGRESS, STATUS_CLOSED),
            STATUS_IN_PROGRESS to setOf(STATUS_WAITING_ON_CUSTOMER, STATUS_RESOLVED, STATUS_CLOSED),
            STATUS_WAITING_ON_CUSTOMER to setOf(STATUS_IN_PROGRESS, STATUS_RESOLVED, STATUS_CLOSED),
            STATUS_RESOLVED to setOf(STATUS_CLOSED),
            STATUS_CLOSED to emptySet()
        )

        /**
         * isValidTransition checks this set before the table lookup, so CLOSED rejects every
         * target.
         */
        private val terminalStatuses = setOf(STATUS_CLOSED)

        private val validPriorities = setOf(
            PRIORITY_LOW, PRIORITY_MEDIUM, PRIORITY_HIGH, PRIORITY_URGENT
        )

        private val validCategories = setOf(
            CATEGORY_ORDER, CATEGORY_PAYMENT, CATEGORY_PRODUCT, CATEGORY_SHIPPING,
            CATEGORY_RETURN, CATEGORY_ACCOUNT, CATEGORY_OTHER
        )

        fun shared(): SupportHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<SupportHandler>()
        }
    }

    /**
     * Resolved once when the handler is constructed, not on each use.
     */
    val repository: ISupportRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<ISupportRepository>()

    /**
     * All comparisons are exact and case-sensitive. For example, IN_PROGRESS to RESOLVED returns
     * true, RESOLVED to IN_PROGRESS returns false, and an unknown from status returns false
     * through the null lookup.
     */
    fun isValidTransition(from: String, to: String): Boolean {
        if (from in terminalStatuses) return false
        val allowed = validTransitions[from] ?: return false
        return to in allowed
    }

    /**
     * The table permits no transition out of CLOSED, so a move to OPEN from reopenTargetStatus
     * cannot pass isValidTransition and goes through this check instead.
     */
    fun canReopen(currentStatus: String): Boolean = currentStatus == STATUS_CLOSED

    fun reopenTargetStatus(): String = STATUS_OPEN

    fun isValidPriority(priority: String): Boolean = priority in validPriorities

    fun isValidCategory(category: String): Boolean = category in validCategories

    /**
     * Unknown or differently cased strings weigh 0, below LOW, so they sort after every valid
     * priority when ordering by descending weight.
     */
    fun priorityWeight(priority: String): Int = when (priority) {
        PRIORITY_LOW -> 1
        PRIORITY_MEDIUM -> 2
        PRIORITY_HIGH -> 3
        PRIORITY_URGENT -> 4
        else -> 0
    }
}
