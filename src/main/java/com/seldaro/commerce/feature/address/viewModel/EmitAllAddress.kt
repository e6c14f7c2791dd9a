/*
 * Forwards the given address list to the repository as the all-addresses state.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitAllAddress(
   data : List<Address>
){
    repository.emitAllAddressState(data)
}
