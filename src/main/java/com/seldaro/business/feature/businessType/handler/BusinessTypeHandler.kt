/*
 * Exposes business type state through a repository pulled from the global Koin container.
 */
package com.seldaro.business.feature.businessType.handler

import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository
import org.koin.mp.KoinPlatform

public class BusinessTypeHandler : IBusinessTypeHandler {

    /**
     * Resolved during construction, so Koin must already be started with a repository binding.
     */
    override val repository: IBusinessTypeRepository = KoinPlatform.getKoin().get()

    companion object {

        fun shared(): BusinessTypeHandler {
            val koin = KoinPlatform.getKoin()
            return koin.get()
        }
    }
}
