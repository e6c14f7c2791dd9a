package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

/**
 * Resets the new-address state to a blank [Address], then replaces the entry in the all-addresses
 * list whose `id` matches [editAddress] with the edited address and emits the updated list.
 */
internal suspend fun AddressViewModel.updateAddressInList(){
    repository.emitNewAddressState(Address())
    val differenceAddress = editAddress.value
    // Every entry with the edited id is replaced; with no match the list is emitted unchanged,
    // nothing added.
    repository.emitAllAddressState(repository.allAddress.value.map { if (it.id == differenceAddress.id) differenceAddress else it })
}
