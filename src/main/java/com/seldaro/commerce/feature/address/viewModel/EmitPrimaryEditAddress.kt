/*
 * Sets the primary flag on a copy of the current edit address, calls preserveBase on that copy and
 * emits it as the new edit-address state.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.extension.preserveBase

internal suspend fun AddressViewModel.emitPrimaryEditAddress(
    value : Boolean
){
    // true sets isPrimary to 1, false to 0.
    val address =   if (value) editAddress.value.copy(isPrimary = 1).preserveBase(editAddress.value) else editAddress.value.copy(isPrimary = 0).preserveBase(editAddress.value)
    repository.emitEditAddressState(address)
}
