/*
 * Declares observable state for one current payment and a list of payments, each paired with a
 * suspending setter.
 */
package com.seldaro.commerce.feature.payment.repository

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.coroutines.flow.StateFlow

interface IPaymentRepository {
    val payment: StateFlow<Payment>
    suspend fun emitPayment(value: Payment)
    val allPayment: StateFlow<List<Payment>>
    suspend fun emitAllPayment(value: List<Payment>)
}
