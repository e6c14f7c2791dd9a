/*
 * Gets a call handler and its CallRepository from the global Koin container, and shared() returns
 * whatever CallHandler Koin provides.
 */
package com.seldaro.communication.call.handler

import com.seldaro.communication.call.repository.CallRepository
import com.seldaro.communication.call.viewModel.CallViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CallHandler : DomainHandler<CallViewModel>(), ICallHandler {

    /**
     * Resolved when the handler is constructed, so a CallRepository must already be registered in
     * Koin.
     */
    val repository: CallRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): CallHandler {
            return KoinPlatform.getKoin().get<CallHandler>()
        }
    }
}
