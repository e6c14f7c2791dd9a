/*
 * Keeps shared address state in StateFlows that start empty and can be reset together. Each value
 * lives in a private MutableStateFlow exposed read-only. Module-internal emit functions replace
 * values, findById reads the address list, and clear restores every flow to its initial value.
 */
package com.seldaro.commerce.feature.address.repository

import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.koin.mp.KoinPlatform

class AddressRepository {
    companion object {
        /**
         * Looks the instance up in the global Koin container on each call, and fails if no
         * definition for this type is registered.
         */
        fun shared(): AddressRepository = KoinPlatform.getKoin().get()
    }

    private val _allAddressState = MutableStateFlow<List<Address>>(ArrayList())
    val allAddress: StateFlow<List<Address>> get() = _allAddressState

    /**
     * An empty Address stands for no selection, so collectors always receive a non-null value.
     */
    private val _selectedBannerAddressState = MutableStateFlow(Address())
    val selectedBannerAddress: StateFlow<Address> get() = _selectedBannerAddressState

    private val _primaryAddressState = MutableStateFlow(Address())
    val primaryAddress: StateFlow<Address> get() = _primaryAddressState

    private val _primaryAddressEditingState = MutableStateFlow(Address())
    val primaryAddressEditing: StateFlow<Address> get() = _primaryAddressEditingState

    private val _newAddressState = MutableStateFlow(Address())
    val newAddress: StateFlow<Address> get() = _newAddressState

    private val _editAddressState = MutableStateFlow(Address())
    val editAddress: StateFlow<Address> get() = _editAddressState

    /**
     * Null means no location is picked, both initially and after clear.
     */
    private val _pickedLocationState = MutableStateFlow<LocationCoordinate?>(null)
    val pickedLocation: StateFlow<LocationCoordinate?> get() = _pickedLocationState

    /**
     * Emitting to a MutableStateFlow does not suspend, and a value equal to the current one is not
     * delivered again to collectors.
     */
    internal suspend fun emitAllAddressState(value: List<Address>) { _allAddressState.emit(value) }
    internal suspend fun emitSelectedBannerAddressState(value: Address) { _selectedBannerAddressState.emit(value) }
    internal suspend fun emitPrimaryAddressState(value: Address) { _primaryAddressState.emit(value) }
    internal suspend fun emitPrimaryAddressEditingState(value: Address) { _primaryAddressEditingState.emit(value) }
    internal suspend fun emitNewAddressState(value: Address) { _newAddressState.emit(value) }
    internal suspend fun emitEditAddressState(value: Address) { _editAddressState.emit(value) }
    internal suspend fun emitPickedLocationState(value: LocationCoordinate?) { _pickedLocationState.emit(value) }

    fun findById(id: String): Address?  {
        // An empty id returns null without scanning; otherwise the first match wins, so if two
        // addresses share id "a", the earlier one is returned.
        if (id.isEmpty()) return null
        return _allAddressState.value.firstOrNull { it.id == id }
    }

    fun clear() {
        // Assigns value directly rather than emitting, so clear can be called outside a coroutine.
        _allAddressState.value = ArrayList()
        _selectedBannerAddressState.value = Address()
        _primaryAddressState.value = Address()
        _primaryAddressEditingState.value = Address()
        _newAddressState.value = Address()
        _editAddressState.value = Address()
        _pickedLocationState.value = null
    }
}
