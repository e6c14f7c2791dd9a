/*
 * Keeps the store list, the selected store and a loading flag in state flows: callers observe them
 * through the read-only interface, and this module writes them through the internal emit helpers.
 * On construction it restores the last selected store from scoped preferences, so selectedStore
 * can be non-empty before any network call. clear() resets all three flows to their defaults.
 */
package com.seldaro.business.feature.businessStore.repository

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BusinessStoreRepository : IBusinessStoreRepository {
    private val json = AppJson.json
    private val _stores = MutableStateFlow<List<BusinessStore>>(emptyList())
    override val stores: StateFlow<List<BusinessStore>> = _stores

    internal suspend fun emitStores(value: List<BusinessStore>) {
        _stores.emit(value)
    }

    private val _selectedStore = MutableStateFlow(BusinessStore())
    override val selectedStore: StateFlow<BusinessStore> = _selectedStore

    internal suspend fun emitSelectedStore(value: BusinessStore) {
        _selectedStore.emit(value)
    }

    internal fun getCurrentSelectedStore(): BusinessStore = _selectedStore.value

    private val _isLoading = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoading

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    init {
        loadSavedStoreFromPreferences()
    }

    private fun loadSavedStoreFromPreferences() {
        try {
            val saved = UserDefaults.shared().retrieveScoped("selected_store")
            // Only a saved entry that decodes to a non-empty id replaces the blank default; an
            // empty string or an id-less record leaves it in place.
            if (saved.isNotEmpty()) {
                val store = json.decodeFromString<BusinessStore>(saved)
                if (store.id.isNotEmpty()) {
                    _selectedStore.value = store
                    SeldaroLogger.d("BusinessStoreRepository", "Loaded saved store: ${store.storeName} (${store.id})")
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown instead of being logged as a load failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BusinessStoreRepository", "Failed to load saved store", e)
        }
    }

    /**
     * Leaves the saved preference entry untouched, so a new repository instance restores that
     * store again.
     */
    fun clear() {
        _stores.value = emptyList()
        _selectedStore.value = BusinessStore()
        _isLoading.value = false
    }

}
