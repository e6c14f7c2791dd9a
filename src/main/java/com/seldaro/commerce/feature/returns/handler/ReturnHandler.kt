/*
 * Exposes return requests from the shared repository and checks status changes against a fixed
 * transition table. Reads are forwarded to the repository on each access. Valid moves follow one
 * forward path from requested to refunded, with a rejection branch from requested, and rejected
 * and refunded are end states.
 */
package com.seldaro.commerce.feature.returns.handler

import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.core.feature.returns.model.ReturnRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ReturnHandler {
    /**
     * Resolved once at construction, so every getter below reads the same repository instance.
     */
    private val repository = ReturnRepository.shared()
    val allReturns: StateFlow<List<ReturnRequest>> get() = repository.allReturns
    val currentReturn: StateFlow<ReturnRequest?> get() = repository.currentReturn
    fun findById(id: String): ReturnRequest? = repository.findById(id)

    /**
     * The terminal check runs before the table lookup. For example, REQUESTED to APPROVED gives
     * true, APPROVED to REJECTED gives false, and REFUNDED to anything gives false. A status
     * missing from the table also gives false through the null-safe comparison.
     */
    fun isValidTransition(from: ReturnStatus, to: ReturnStatus): Boolean {
        if (from in terminalStatuses) return false
        return validTransitions[from]?.contains(to) == true
    }

    companion object {
        private val terminalStatuses = setOf(ReturnStatus.REJECTED, ReturnStatus.REFUNDED)
        private val validTransitions = mapOf(
            ReturnStatus.REQUESTED to setOf(ReturnStatus.APPROVED, ReturnStatus.REJECTED),
            ReturnStatus.APPROVED to setOf(ReturnStatus.SHIPPED_BACK),
            ReturnStatus.SHIPPED_BACK to setOf(ReturnStatus.RECEIVED),
            ReturnStatus.RECEIVED to setOf(ReturnStatus.REFUNDED),
            ReturnStatus.REJECTED to emptySet(),
            ReturnStatus.REFUNDED to emptySet()
        )

        // Resolved from the root Koin scope
        fun shared(): ReturnHandler = KoinPlatform.getKoin().get()
    }
}
