/*
 * Holds marketplace state as observable flows: the host list, the current host, the listing list,
 * the current listing, a loading flag and an error message. Each private MutableStateFlow is
 * exposed as a read-only StateFlow, while its emit function is internal, so only code in the same
 * module can change it. The six flows are independent; nothing here keeps them consistent, and
 * clear resets all of them together.
 */
package com.seldaro.compute.feature.host.repository

import com.seldaro.compute.feature.host.model.MarketplaceHost
import com.seldaro.compute.feature.host.model.MarketplaceListing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeMarketplaceRepository {

    // --- Hosts ----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private val _allHostsState = MutableStateFlow<List<MarketplaceHost>>(emptyList())
    /**
     * The getter returns the same backing flow typed as StateFlow, so collectors see every update
     * but cannot set values without a cast.
     */
    val allHosts: StateFlow<List<MarketplaceHost>> get() = _allHostsState
    internal suspend fun emitAllHosts(value: List<MarketplaceHost>) = _allHostsState.emit(value)

    private val _currentHostState = MutableStateFlow<MarketplaceHost?>(null)
    val currentHost: StateFlow<MarketplaceHost?> get() = _currentHostState
    internal suspend fun emitCurrentHost(value: MarketplaceHost?) = _currentHostState.emit(value)

    // --- Listings -------------------------------------------------------------------------------------------------------------------------------------------------------
    private val _allListingsState = MutableStateFlow<List<MarketplaceListing>>(emptyList())
    val allListings: StateFlow<List<MarketplaceListing>> get() = _allListingsState
    /**
     * Because StateFlow skips values equal to the current one, emitting an equal list does not
     * notify collectors.
     */
    internal suspend fun emitAllListings(value: List<MarketplaceListing>) = _allListingsState.emit(value)

    private val _currentListingState = MutableStateFlow<MarketplaceListing?>(null)
    val currentListing: StateFlow<MarketplaceListing?> get() = _currentListingState
    internal suspend fun emitCurrentListing(value: MarketplaceListing?) = _currentListingState.emit(value)

    // --- Loading & Errors -----------------------------------------------------------------------------------------------------------------------------------------------
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) = _isLoadingState.emit(value)

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> get() = _errorState
    internal suspend fun emitError(value: String?) = _errorState.emit(value)

    // Utility to clear cached values
    fun clear() {
        // Writes value directly instead of calling emit, so clearing needs no coroutine; each
        // reset matches the initial value declared above.
        _allHostsState.value = emptyList()
        _currentHostState.value = null
        _allListingsState.value = emptyList()
        _currentListingState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
