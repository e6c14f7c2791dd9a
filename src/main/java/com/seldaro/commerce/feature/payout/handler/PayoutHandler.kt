package com.seldaro.commerce.feature.payout.handler

import com.seldaro.commerce.feature.payout.repository.PayoutRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class PayoutHandler : DomainHandler<Any>() {
    // Resolved once from the Koin root scope when the handler is created
    val repository: PayoutRepository = KoinPlatform.getKoin().get()

    companion object {
        // Each call asks Koin for a PayoutHandler; Koin throws if none is registered.
        fun shared(): PayoutHandler = KoinPlatform.getKoin().get()
    }
}
