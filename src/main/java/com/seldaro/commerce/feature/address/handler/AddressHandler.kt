package com.seldaro.commerce.feature.address.handler

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

class AddressHandler : DomainHandler<AddressViewModel>() {

companion object {
        fun shared(): AddressHandler {
            val koin = KoinPlatform.getKoin()
            return koin.get<AddressHandler>()
        }
    }

    /**
     * Resolved from Koin at construction, so AddressRepository must be registered before this
     * handler is created.
     */
    val repository: AddressRepository = KoinPlatform.getKoin().get()

    /**
     * Callback for address create operations
     */
    var onCreateResponse: ((Address) -> Unit)? = null

    /**
     * Callback for address update operations
     */
    var onUpdateResponse: ((Address) -> Unit)? = null

    /**
     * Callback for address delete operations
     */
    var onDeleteResponse: ((Address) -> Unit)? = null

    /**
     * Get the primary address for the current customer
     * Returns the address marked as primary (isPrimary == 1), otherwise the primaryAddress StateFlow value,
     * or null if that one has no coordinates
     */
    fun getPrimaryAddressForCustomer(): Address? {
        val allAddresses = repository.allAddress.value
        // Only isPrimary == 1 counts. If several addresses are marked, the first in list order
        // wins.
        val primaryAddress = allAddresses.firstOrNull { it.isPrimary == 1 }
        if (primaryAddress != null) return primaryAddress

        // If no address is marked as primary, check the primaryAddress StateFlow
        // Check if the StateFlow value is empty (empty coordinates)
        if (repository.primaryAddress.value.location.coordinates.isEmpty()) {
            return null
        }
        return repository.primaryAddress.value
    }

    /**
     * Validate if an address is complete and valid
     * Required fields: city and zipCode
     */
    fun isAddressValid(address: Address?): Boolean {
        if (address == null) return false

        // A zipCode of 0 counts as missing. House, area and state are not required.
        return address.city.isNotEmpty() &&
               address.zipCode != 0L
    }

    /**
     * Format address for single-line display
     * Non-empty parts are joined with spaces
     */
    fun formatAddressOneLine(address: Address?): String {
        if (address == null) return ""

        val parts = mutableListOf<String>()

        if (address.house.isNotEmpty()) parts.add(address.house)
        if (address.landMark.isNotEmpty()) parts.add(address.landMark)
        if (address.area.isNotEmpty()) parts.add(address.area)
        if (address.city.isNotEmpty()) parts.add(address.city)
        if (address.state.isNotEmpty()) parts.add(address.state)

        // Empty parts are skipped, so there are no double spaces. For example, house "A1", no
        // landmark, area "North" and city "Metro" give "A1 North Metro".
        return parts.joinToString(" ")
    }

    /**
     * Select primary address from a list of addresses
     * If no address is marked as primary, returns the first address
     */
    fun selectPrimaryAddress(addresses: List<Address>): Address? {
        // Returns null only when the list is empty.
        return addresses.firstOrNull { it.isPrimary == 1 } ?: addresses.firstOrNull()
    }
}
