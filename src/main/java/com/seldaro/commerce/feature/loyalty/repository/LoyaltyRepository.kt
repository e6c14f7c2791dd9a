package com.seldaro.commerce.feature.loyalty.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the loyalty program, the user's loyalty account and the transaction history as state flows.
 */
class LoyaltyRepository {

    // ── Loyalty Program (StateFlow) ──────────────────────────────────────────
    private val _program = MutableStateFlow<LoyaltyProgram?>(null)
    /**
     * Read-only views; all writes go through the update helpers below. Setting a value equal to
     * the current one emits nothing.
     */
    val program: StateFlow<LoyaltyProgram?> = _program

    // ── User Account (StateFlow) ─────────────────────────────────────────────
    private val _account = MutableStateFlow<LoyaltyAccount?>(null)
    val account: StateFlow<LoyaltyAccount?> = _account

    // ── Transaction History (StateFlow) ─────────────────────────────────────
    private val _transactionHistory = MutableStateFlow<List<LoyaltyTransaction>>(emptyList())
    val transactionHistory: StateFlow<List<LoyaltyTransaction>> = _transactionHistory

    // ── Update Helpers ────────────────────────────────────────────────────────
    fun updateProgram(program: LoyaltyProgram?) { _program.value = program }
    fun updateAccount(account: LoyaltyAccount?) { _account.value = account }
    fun updateTransactionHistory(transactions: List<LoyaltyTransaction>) {
        _transactionHistory.value = transactions
    }
    fun addTransaction(transaction: LoyaltyTransaction) {
        // Newest transaction goes first
        _transactionHistory.value = listOf(transaction) + _transactionHistory.value
    }
    /**
     * Does nothing while no account is loaded, so a balance that arrives before the account is
     * dropped rather than stored.
     */
    fun updatePointsBalance(newBalance: Int) {
        val current = _account.value ?: return
        _account.value = current.copy(pointsBalance = newBalance).preserveBase(current)
    }
    /**
     * Restores all three flows to their initial values.
     */
    fun clear() {
        _program.value = null
        _account.value = null
        _transactionHistory.value = emptyList()
    }

    companion object {
        /**
         * Resolved from SeldaroKoin rather than constructed, so callers share whatever instance
         * that container provides.
         */
        fun shared(): LoyaltyRepository = SeldaroKoin.get()
    }
}
