/*
 * Clears the repository's new-address state to a blank Address, then emits a copy of the full list
 * with the created address appended at the end.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal class CreatedAddressSaver(
    private val model: AddressViewModel,
    private val createdAddress: Address,
) {
    suspend fun save() {
        model.repository.emitNewAddressState(Address())
        val list = model.repository.allAddress.value.toMutableList()
        list.add(createdAddress)
        model.repository.emitAllAddressState(list)
    }
}
