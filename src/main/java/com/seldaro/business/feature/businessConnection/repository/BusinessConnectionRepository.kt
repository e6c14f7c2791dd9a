/*
 * Keeps the business-connection state in memory as mutable state flows and hands them out
 * read-only through the interface's StateFlow properties. Apart from clear, only emitAllBanners
 * writes to any flow here, and it touches just the all-banners list. Collectors see each new value
 * as it is set.
 */
package com.seldaro.business.feature.businessConnection.repository

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.connection.model.BusinessConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BusinessConnectionRepository : IBusinessConnectionRepository {
    private val _allBannersState = MutableStateFlow(ArrayList<BusinessConnection>())
    /**
     * The getter returns the mutable flow typed as StateFlow, so outside code cannot emit without
     * casting.
     */
    override val allBanners: StateFlow<List<BusinessConnection>>
        get() = _allBannersState

    internal suspend fun emitAllBanners(connections: List<BusinessConnection>) {
        // Copying into a fresh ArrayList keeps later changes to the caller's list out of the held
        // value. StateFlow skips equal values, so a list with the same contents emits nothing new.
        _allBannersState.emit(ArrayList(connections))
    }

    private val _connectedBusinessState = MutableStateFlow<Business?>(null)
    override val connectedBusiness: StateFlow<Business?>
        get() = _connectedBusinessState

    private val _selectedBannerBannerState = MutableStateFlow(BusinessConnection())
    override val selectedBanner: StateFlow<BusinessConnection>
        get() = _selectedBannerBannerState

    private val _selectedBannerMediaFile = MutableStateFlow(BusinessConnection())
    override val selectedBannerMediaFile: StateFlow<BusinessConnection> = _selectedBannerMediaFile.asStateFlow()

    private val _allOfferBannersState = MutableStateFlow(ArrayList<BusinessConnection>())
    override val mediaFiles: StateFlow<List<BusinessConnection>>
        get() = _allOfferBannersState

    /**
     * Puts every flow back to its initial default: empty lists, no connected business and blank
     * connections.
     */
    fun clear() {
        _allBannersState.value = ArrayList()
        _connectedBusinessState.value = null
        _selectedBannerBannerState.value = BusinessConnection()
        _selectedBannerMediaFile.value = BusinessConnection()
        _allOfferBannersState.value = ArrayList()
    }
}
