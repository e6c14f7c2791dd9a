/*
 * Read-only view of store state, exposing the store list, the current selection and a loading flag
 * as StateFlows.
 */
package com.seldaro.business.feature.businessStore.repository

import com.seldaro.core.feature.business.store.model.BusinessStore
import kotlinx.coroutines.flow.StateFlow

interface IBusinessStoreRepository {
    val stores: StateFlow<List<BusinessStore>>
    val selectedStore: StateFlow<BusinessStore>
    val isLoading: StateFlow<Boolean>
}
