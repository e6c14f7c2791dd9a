/*
 * Callback-based contract for listing, deleting, creating and updating a business's stores; each
 * call reports its outcome through the supplied onResult lambda rather than a return value.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.feature.business.store.network.RetrieveBusinessStoreResponse

interface IBusinessStoreNetworkHandler {
    fun retrieveStores(businessId: String, onResult: (RetrieveBusinessStoreResponse?) -> Unit)
    /**
     * Deletion reports only a Boolean, not a response body.
     */
    fun deleteStore(storeId: String, onResult: (Boolean) -> Unit)
    fun createStore(request: CreateBusinessStoreRequest, onResult: (CreateBusinessStoreResponse?) -> Unit)
    fun updateStore(store: BusinessStore, onResult: (CreateBusinessStoreResponse?) -> Unit)
}
