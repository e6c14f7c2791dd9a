/*
 * Coordinates business stores between the network handler, the local database table, the
 * repository's StateFlows and a scoped UserDefaults entry that holds the selected store as JSON.
 * Loading publishes cached rows first, then fetches from the network, writes a non-empty result to
 * the database and re-reads it so the repository republishes. Every publish from storage also runs
 * auto-selection. Create, update and delete call the network first and, on success, patch the
 * in-memory list and selection. Every repository emit is launched on scope, so it may run after
 * the surrounding callback or completion has already returned.
 */
package com.seldaro.business.feature.businessStore.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.network.BusinessStoreNetworkHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.business.BusinessStoreDatabaseTable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * ViewModel for managing business stores
 * Follows reactive architecture with StateFlow-based state management
 */
class BusinessStoreViewModel : AppViewModel() {

    private val json = AppJson.json
    /**
     * Resolved from Koin when the ViewModel is built; the StateFlows below read straight through
     * to it, so every state change here goes through its emit methods.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()

    // ── Observable State (read-only, backed by repository) ─────────────────────

    val businessStores: StateFlow<List<BusinessStore>> get() = storeRepository.stores
    /**
     * Never null: an empty BusinessStore() whose id is empty stands for "no selection", which is
     * how autoSelectStoreIfNeeded and deleteStore test for it.
     */
    val selectedStore: StateFlow<BusinessStore> get() = storeRepository.selectedStore
    val isLoadingStores: StateFlow<Boolean> get() = storeRepository.isLoading

    // ── Store Loading ───────────────────────────────────────────────────────────

    fun loadStoresForBusiness(
        businessId: String,
        onSettled: (() -> Unit)? = null
    ) {
        // An empty id skips both the database and the network, but onSettled still runs so a
        // caller waiting on it is released.
        if (businessId.isEmpty()) {
            onSettled?.invoke()
            return
        }

        SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresForBusiness] Loading stores for businessId: $businessId")

        // Show cached data immediately
        loadStoresFromStorage(businessId)

        // Fetch fresh data in background
        scope.launch { storeRepository.emitIsLoading(true) }

        // A null response or payload is treated as an empty list. An empty result writes nothing
        // and does not clear the repository, so the cached stores published just before stay
        // visible.
        BusinessStoreNetworkHandler.shared().retrieveStores(businessId) { response ->
            scope.launch {
                storeRepository.emitIsLoading(false)
                val stores = response?.payload ?: emptyList()

                SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresForBusiness] Network response: ${stores.size} stores")

                // Save & reload from storage to trigger reactive update
                if (stores.isNotEmpty()) {
                    SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresForBusiness] Inserting ${stores.size} stores to database")
                    // The published list is re-read from the database for this businessId rather
                    // than taken from the raw response, so the repository shows the database's
                    // view of the business.
                    BusinessStoreDatabaseTable().insert(stores)
                    loadStoresFromStorage(businessId)
                }

                onSettled?.invoke()
            }
        }
    }

    /**
     * Load stores from local storage and publish them to the repository
     */
    private fun loadStoresFromStorage(businessId: String) {
        SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresFromStorage] Querying database for businessId: $businessId")

        // An empty query result leaves the repository untouched, so whatever list it already held
        // stays published.
        BusinessStoreDatabaseTable().retrieveForBusiness(businessId) { stores ->
            SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresFromStorage] Database callback: found ${stores.size} stores")

            if (stores.isNotEmpty()) {
                scope.launch {
                    storeRepository.emitStores(stores)
                    autoSelectStoreIfNeeded(stores)
                }
            } else {
                SeldaroLogger.d("BusinessStoreViewModel", "[loadStoresFromStorage] No stores found in cache")
            }
        }
    }

    // ── Store Selection Management ──────────────────────────────────────────────

    /**
     * Auto-select store if none is currently selected or selected store is not in current stores list.
     * Priority: 1) already in-memory selected, 2) restore previously saved store, 3) first store.
     */
    private fun autoSelectStoreIfNeeded(stores: List<BusinessStore>) {
        if (stores.isEmpty()) return

        val currentSelected = storeRepository.getCurrentSelectedStore()
        // Example: selected id "s2" with stores [s1, s2] keeps the current choice; a selected id
        // of "" or "s9" falls through to the saved store and then to the first store.
        val isCurrentValid = currentSelected.id.isNotEmpty() && stores.any { it.id == currentSelected.id }

        if (isCurrentValid) return

        // Try to restore previously saved store from UserDefaults
        if (restoreSavedStore(stores)) return

        // Fallback: select first store
        val autoSelected = stores.first()
        persistSelectedStore(autoSelected)
        SeldaroLogger.d("BusinessStoreViewModel", "[autoSelectStoreIfNeeded] Auto-selected and persisted store: ${autoSelected.storeName} (${autoSelected.id})")
    }

    /**
     * Tries to restore the previously saved store from UserDefaults.
     * Returns true if a valid saved store was found and selected.
     */
    private fun restoreSavedStore(stores: List<BusinessStore>): Boolean {
        // The same "selected_store" key is written by persistSelectedStore, updateStore and
        // deleteStore, so all of them share this one saved selection.
        val savedJson = UserDefaults.shared().retrieveScoped("selected_store")
        if (savedJson.isEmpty()) return false

        return try {
            val savedStore = json.decodeFromString<BusinessStore>(savedJson)
            // The saved id must be non-empty and must match a store in the current list. A saved
            // store from another business does not match and makes the method return false.
            val validStore = stores.find { it.id == savedStore.id && savedStore.id.isNotEmpty() }
            if (validStore != null) {
                persistSelectedStore(validStore)
                true
            } else false
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of counting as a decode failure. Any other
            // exception, such as malformed JSON, is logged and returns false, so the caller falls
            // back to the first store.
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("BusinessStoreViewModel", "Failed to restore selected store", e)
            false
        }
    }

    /**
     * Persists the selected store to both repository (in-memory StateFlow) and UserDefaults (disk).
     */
    private fun persistSelectedStore(store: BusinessStore) {
        // The StateFlow emit is launched while the disk write below runs at once, so UserDefaults
        // can hold the new store before selectedStore reflects it.
        scope.launch { storeRepository.emitSelectedStore(store) }

        val storeJson = json.encodeToString(BusinessStore.serializer(), store)
        UserDefaults.shared().storeScoped("selected_store", storeJson)
    }

    fun selectStore(store: BusinessStore) {
        persistSelectedStore(store)
    }

    // ── Store CRUD Operations ───────────────────────────────────────────────────

    fun createStore(
        storeName: String,
        storeCode: String,
        businessId: String,
        countryCode: String,
        addressId: String = "",
        mobile: String = "",
        dialCode: String = "",
        emailId: String = "",
        completion: (BusinessStore?) -> Unit
    ) {
        // The user id comes from the current auth session and not from the caller. The optional
        // fields default to empty strings.
        val createRequest = CreateBusinessStoreRequest(
            userId = AuthHandler.shared().userId,
            businessId = businessId,
            storeName = storeName,
            storeCode = storeCode,
            countryCode = countryCode,
            addressId = addressId,
            mobile = mobile,
            dialCode = dialCode,
            emailId = emailId
        )

        // Uses the base ViewModel's general loading state, not isLoadingStores, which only tracks
        // the list fetch.
        startLoading()
        BusinessStoreNetworkHandler.shared().createStore(createRequest) { response ->
            stopLoading()

            val createdStore = response?.payload
            // A payload with an empty id counts as a failure, and nothing is written to the
            // database or the repository.
            if (createdStore != null && createdStore.id.isNotEmpty()) {
                BusinessStoreDatabaseTable().insert(createdStore)

                scope.launch {
                    // The created store is appended to whatever list the repository currently
                    // holds, without re-reading the database. The selection is left unchanged.
                    val currentStores = storeRepository.stores.value.toMutableList()
                    currentStores.add(createdStore)
                    storeRepository.emitStores(currentStores)
                }

                completion(createdStore)
            } else {
                SeldaroLogger.e("BusinessStoreViewModel", "createStore: null or empty payload in response")
                completion(null)
            }
        }
    }

    fun updateStore(store: BusinessStore, completion: (BusinessStore?) -> Unit) {
        startLoading()
        BusinessStoreNetworkHandler.shared().updateStore(store) { response ->
            stopLoading()

            val updatedStore = response?.payload
            if (updatedStore != null && updatedStore.id.isNotEmpty()) {
                BusinessStoreDatabaseTable().insert(updatedStore)

                scope.launch {
                    // Replaces by id. If the updated store is not in the current list, the list is
                    // emitted unchanged.
                    val currentStores = storeRepository.stores.value.map {
                        if (it.id == updatedStore.id) updatedStore else it
                    }
                    storeRepository.emitStores(currentStores)

                    // Re-persist the updated store if it was the selected one
                    if (storeRepository.getCurrentSelectedStore().id == updatedStore.id) {
                        storeRepository.emitSelectedStore(updatedStore)
                        val storeJson = json.encodeToString(BusinessStore.serializer(), updatedStore)
                        UserDefaults.shared().storeScoped("selected_store", storeJson)
                    }
                }

                completion(updatedStore)
            } else {
                SeldaroLogger.e("BusinessStoreViewModel", "updateStore: null or empty payload in response")
                completion(null)
            }
        }
    }

    fun deleteStore(storeId: String, completion: (Boolean) -> Unit) {
        startLoading()
        BusinessStoreNetworkHandler.shared().deleteStore(storeId) { success ->
            stopLoading()

            if (success) {
                scope.launch {
                    // Only the in-memory list is filtered here. Example: stores [a, b, c] with a
                    // deleted become [b, c].
                    val currentStores = storeRepository.stores.value.filter { it.id != storeId }
                    storeRepository.emitStores(currentStores)

                    // If we deleted the selected store, select another one
                    if (storeRepository.getCurrentSelectedStore().id == storeId) {
                        // Continuing the example: if a was selected, b becomes selected and is
                        // saved. Deleting the only store emits an empty BusinessStore(), and
                        // nothing is written to UserDefaults.
                        val newSelected = currentStores.firstOrNull() ?: BusinessStore()
                        storeRepository.emitSelectedStore(newSelected)

                        // Persist the newly selected store if there is one
                        if (newSelected.id.isNotEmpty()) {
                            val storeJson = json.encodeToString(BusinessStore.serializer(), newSelected)
                            UserDefaults.shared().storeScoped("selected_store", storeJson)
                        }
                    }
                }
            } else {
                SeldaroLogger.e("BusinessStoreViewModel", "deleteStore: server returned failure for storeId=$storeId")
            }
            // Called for both outcomes. On success it may run before the launched list and
            // selection updates have applied.
            completion(success)
        }
    }

    // ── Utilities ───────────────────────────────────────────────────────────────

    fun clearStores() {
        // Resets only the repository's list and selection. The database rows and the saved
        // "selected_store" entry are left as they are.
        scope.launch {
            storeRepository.emitStores(emptyList())
            storeRepository.emitSelectedStore(BusinessStore())
        }
    }
}
