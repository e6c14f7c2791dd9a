/*
 * Resets the new-address state to a blank Address, then appends the created business address to a
 * copy of the full list and emits it.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal class CreatedBusinessAddressSaver(
    private val model: AddressViewModel,
    private val createdBusinessAddress: Address,
) {
    suspend fun save() {
        model.repository.emitNewAddressState(Address())
        val list = model.repository.allAddress.value.toMutableList()
        list.add(createdBusinessAddress)
        model.repository.emitAllAddressState(list)
    }
}
