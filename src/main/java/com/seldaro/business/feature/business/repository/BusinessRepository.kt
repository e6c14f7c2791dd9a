/*
 * Keeps business UI state in memory as StateFlows. Each private MutableStateFlow is exposed as a
 * read-only StateFlow and written through its emit or set method. On construction it restores the
 * current business and the selected banner business from scoped UserDefaults JSON, so observers
 * see them before any other write. clear resets all ten flows to the same defaults used at
 * declaration.
 */
package com.seldaro.business.feature.business.repository

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.sync.BusinessAnalytics
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BusinessRepository : IBusinessRepository {

    /**
     * The shared AppJson configuration decodes the stored business strings, so it must read what
     * was written under those keys.
     */
    private val json = AppJson.json

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    private val _analyticsLiveData = MutableStateFlow<ArrayList<BusinessAnalytics>>(arrayListOf())
    val analytics: StateFlow<ArrayList<BusinessAnalytics>> = _analyticsLiveData

    private val _createBusinessState = MutableStateFlow(Business())
    val createBusiness: StateFlow<Business> = _createBusinessState

    private val _addBusinessConnectionSearchResultState = MutableStateFlow<List<Business>>(arrayListOf())
    val addBusinessConnectionSearchResult: StateFlow<List<Business>> = _addBusinessConnectionSearchResultState

    private val _allMyBusinessLiveData = MutableStateFlow<List<Business>>(arrayListOf())
    val allMyBusiness: StateFlow<List<Business>> = _allMyBusinessLiveData

    /**
     * The explicit empty id is the state the loader leaves in place when no usable saved business
     * exists.
     */
    private val _myBusinessLiveData = MutableStateFlow(Business().apply { id = "" })
    val myBusiness: StateFlow<Business> = _myBusinessLiveData

    private val _selectedBannerBannerState = MutableStateFlow(Business())
    val selectedBannerBusiness: StateFlow<Business> = _selectedBannerBannerState

    private val _allBusinessLiveData = MutableStateFlow<List<Business>>(arrayListOf())
    val allBusiness: StateFlow<List<Business>> = _allBusinessLiveData

    private val _nearbyBusinessSearchResultState = MutableStateFlow<List<Business>>(arrayListOf())
    val nearbyBusinessSearchResult: StateFlow<List<Business>> = _nearbyBusinessSearchResultState

    private val _nearbyBusinessState = MutableStateFlow<List<Business>>(arrayListOf())
    val nearbyBusiness: StateFlow<List<Business>> = _nearbyBusinessState

    /**
     * Reads storage and decodes JSON on whatever thread constructs the repository, before any emit
     * method can run.
     */
    init {
        loadSavedBusinessFromPreferences()
    }

    /**
     * Emitting into a MutableStateFlow does not suspend, and a value equal to the current one
     * produces no new emission for collectors.
     */
    internal suspend fun emitSearchQuery(value: String) { _searchQueryState.emit(value) }

    internal suspend fun emitAnalytics(value: ArrayList<BusinessAnalytics>) {
        _analyticsLiveData.emit(value)
    }

    internal suspend fun emitCreateBusiness(value: Business) { _createBusinessState.emit(value) }

    /**
     * A non-suspending counterpart of emitCreateBusiness for callers without a coroutine; both
     * replace the same value.
     */
    internal fun setCreateBusiness(value: Business) { _createBusinessState.value = value }

    internal suspend fun emitAddBusinessConnectionSearchResult(value: List<Business>) {
        _addBusinessConnectionSearchResultState.emit(value)
    }

    internal suspend fun emitAllMyBusiness(value: List<Business>) { _allMyBusinessLiveData.emit(value) }

    /**
     * Only this method and emitSelectedBannerBusiness are reachable through IBusinessRepository;
     * the other writers are internal to the module.
     */
    override suspend fun emitMyBusiness(value: Business) {
        _myBusinessLiveData.emit(value)
    }

    override suspend fun emitSelectedBannerBusiness(value: Business) {
        _selectedBannerBannerState.emit(value)
    }

    internal suspend fun emitAllBusiness(value: List<Business>) { _allBusinessLiveData.emit(value) }

    internal suspend fun emitNearbyBusinessSearchResult(value: List<Business>) {
        _nearbyBusinessSearchResultState.emit(value)
    }

    internal suspend fun emitNearbyBusiness(value: List<Business>) {
        _nearbyBusinessState.emit(value)
    }

    /**
     * Hydrate `_myBusinessLiveData` + `_selectedBannerBannerState` from UserDefaults.
     */
    private fun loadSavedBusinessFromPreferences() {
        // Each key is loaded in its own try block, so a bad my_business entry still lets the
        // banner business load.
        try {
            val raw = UserDefaults.shared().retrieveScoped("my_business")
            if (raw.isNotEmpty()) {
                val saved = json.decodeFromString<Business>(raw)
                // A decoded business with an empty id is ignored, so the flow keeps its default.
                if (saved.id.isNotEmpty()) {
                    _myBusinessLiveData.value = saved
                    SeldaroLogger.d(
                        "BusinessRepository",
                        "Loaded saved business: ${saved.name} (${saved.id})",
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic Exception handler so cancellation is not logged and
            // swallowed as a load failure.
            throw e
        } catch (e: Exception) {
            // On a decode or storage error the flow keeps its default value and construction still
            // completes.
            SeldaroLogger.e("BusinessRepository", "Failed to load saved business", e)
        }
        try {
            // Same steps as above, applied to the selectedBannerBusiness key.
            val raw = UserDefaults.shared().retrieveScoped("selectedBannerBusiness")
            if (raw.isNotEmpty()) {
                val saved = json.decodeFromString<Business>(raw)
                if (saved.id.isNotEmpty()) {
                    _selectedBannerBannerState.value = saved
                    SeldaroLogger.d(
                        "BusinessRepository",
                        "Loaded saved banner business: ${saved.name} (${saved.id})",
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("BusinessRepository", "Failed to load saved banner business", e)
        }
    }

    /**
     * Reset every state flow to its default value. Mem-only — nothing on disk is touched.
     */
    fun clear() {
        // Assigns .value directly instead of emitting, so clear can be called from non-suspending
        // code.
        _searchQueryState.value = ""
        _analyticsLiveData.value = arrayListOf()
        _createBusinessState.value = Business()
        _addBusinessConnectionSearchResultState.value = arrayListOf()
        _allMyBusinessLiveData.value = arrayListOf()
        // Restores the same empty-id default as the declaration, so observers see it as no current
        // business.
        _myBusinessLiveData.value = Business().apply { id = "" }
        _selectedBannerBannerState.value = Business()
        _allBusinessLiveData.value = arrayListOf()
        _nearbyBusinessSearchResultState.value = arrayListOf()
        _nearbyBusinessState.value = arrayListOf()
    }
}
