/*
 * Holds one current payment and a list of payments in state flows that start as an empty Payment
 * and an empty list. Code in the same module pushes new values through the suspending emit
 * methods, and observers read the read-only views.
 */
package com.seldaro.commerce.feature.payment.repository

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PaymentRepository {
    // ── Payment ─────────────────────────────────────────────────────
    private val _paymentState = MutableStateFlow(Payment())
    val payment: StateFlow<Payment> get() = _paymentState

    internal suspend fun emitPayment(value: Payment) {
        this._paymentState.emit(value)
    }

    private val _allMutablePayment = MutableStateFlow<List<Payment>>(mutableListOf())
    val allPayment: StateFlow<List<Payment>> get() = _allMutablePayment

    internal suspend fun emitAllPayment(value: List<Payment>) {
        this._allMutablePayment.emit(value)
    }

    /**
     * Resets both flows to their starting values by direct assignment, so unlike the emit methods
     * it can be called outside a coroutine.
     */
    fun clear() {
        _paymentState.value = Payment()
        _allMutablePayment.value = mutableListOf()
    }
}
