/*
 * Contract for any object that exposes a business store repository.
 */
package com.seldaro.business.feature.businessStore.handler

import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository

interface IBusinessStoreHandler {
	val repository: IBusinessStoreRepository
}
