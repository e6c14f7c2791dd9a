/*
 * Keeps the app's list of business types and the currently selected one in sync across the
 * network, the local database and the repository's state flows. The repository comes from Koin,
 * and the view model's flows read straight through to it. Every write into those flows runs in a
 * coroutine on `scope`. `load` reads the database first and goes to the network only when that is
 * empty. `retrieve` emits the stored copy right away and then replaces it with the server's list.
 */
package com.seldaro.business.feature.businessType.viewModel

import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.business.feature.businessType.repository.BusinessTypeRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.CreateBusinessTypeRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BusinessTypeViewModel : AppViewModel() {

    val repository: BusinessTypeRepository = SeldaroKoin.get<BusinessTypeRepository>()

    val allBusinessType: StateFlow<List<BusinessType>> get() = repository.allBusinessTypes
    val businessType get() = repository.businessType

    fun create(name: String, completion: (Boolean) -> Unit = {}) {
        startLoading()

        val request = CreateBusinessTypeRequest(name)
        BusinessTypeNetwork.shared().create(request) { response ->
            stopLoading()
            val payload = response?.payload
            if (response?.status == "SUCCESS" && payload != null) {
                // Snapshots the current list when the response arrives and appends the new item,
                // so a list of 3 becomes 4.
                val businessTypes = allBusinessType.value.toMutableList()
                businessTypes.add(payload)
                
                // The database row is inserted only after the in-memory list has been updated.
                scope.launch {
                    repository.emitAllBusinessTypes(businessTypes)
                    DatabaseCollection().insert(payload, BusinessType.serializer())
                }
                // Runs without waiting for the launched coroutine, so `allBusinessType` may still
                // hold the old list when the caller sees true.
                completion(true)
            } else {
                SeldaroLogger.e("BusinessTypeViewModel", "create: null payload or non-SUCCESS status in response (status=${response?.status})")
                completion(false)
            }
        }
    }

    fun retrieve(completion: (String?) -> Unit = {}) {
        // Stored values are emitted while the request is in flight, so observers see cached data
        // first.
        loadFromStorage()

        val request = BusinessTypeRequest()
        BusinessTypeNetwork.shared().retrieve(request) { response, error ->
            val payload = response?.payload?.filterNotNull()
            // A null or empty response leaves whatever storage or the current state already holds.
            if (!payload.isNullOrEmpty()) {
                scope.launch {
                    repository.emitAllBusinessTypes(payload)
                    DatabaseCollection().insertAll(payload, BusinessType.serializer())
                    // Called only after the emit, so callers such as `findById` read the refreshed
                    // list.
                    completion(error)
                }

            } else {
                SeldaroLogger.e("BusinessTypeViewModel", "retrieve: null or empty business type list in response")
                completion(error)
            }
        }
    }

    private fun loadFromStorage() {
        val databaseCollection = DatabaseCollection()
        databaseCollection.findAll(emptyMap(), BusinessType.serializer()) { list ->
            scope.launch {
                // Emits even an empty result, which replaces the current in-memory list.
                repository.emitAllBusinessTypes(list)
            }
        }
    }

    fun setSelectedBusinessType(type: BusinessType) {
        scope.launch {
            repository.emitBusinessType(type)
        }
    }

    fun load() {
        val databaseCollection = DatabaseCollection()
        databaseCollection.findAll(emptyMap(), BusinessType.serializer()) { list ->
            scope.launch {
                // An empty database is taken to mean nothing is cached yet, so the full server
                // fetch runs.
                if (list.isEmpty()) {
                    retrieve {}
                } else {
                    repository.emitAllBusinessTypes(list)
                }
            }
        }
    }

    fun findById(id: String, completion: (BusinessType?) -> Unit) {
        // An empty list is treated as not yet loaded; the lookup returns null when no id matches.
        if (allBusinessType.value.isEmpty()) {
            retrieve { _ ->
                completion(allBusinessType.value.firstOrNull { it.id == id })
            }
        } else {
            completion(allBusinessType.value.firstOrNull { it.id == id })
        }
    }

}
