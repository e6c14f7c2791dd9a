/*
 * Supplies the business store repository from the global Koin container; shared() asks Koin for a
 * handler instance.
 */
package com.seldaro.business.feature.businessStore.handler

import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository
import org.koin.mp.KoinPlatform

class BusinessStoreHandler : IBusinessStoreHandler {
	companion object {
		fun shared(): BusinessStoreHandler {
			return KoinPlatform.getKoin().get<BusinessStoreHandler>()
		}
	}

	/**
	 * Resolved once when the handler is constructed, so Koin must already be started by then.
	 */
	override val repository = KoinPlatform.getKoin().get<IBusinessStoreRepository>()
}
