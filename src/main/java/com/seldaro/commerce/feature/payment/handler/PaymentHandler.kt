package com.seldaro.commerce.feature.payment.handler

import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.commerce.feature.payment.viewModel.PaymentViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

/**
 * Business handler for the payment feature.
 */
class PaymentHandler : DomainHandler<PaymentViewModel>() {
    /**
     * Resolved at construction, so PaymentRepository must already be registered in SeldaroKoin
     * before any handler is created.
     */
    val repository = SeldaroKoin.get<PaymentRepository>()

    companion object {
        /** Platform-shared instance backed by the DI scope. */
        fun shared(): PaymentHandler = SeldaroKoin.get()
    }
}
