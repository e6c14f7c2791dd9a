package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitPrimaryEditAddress(
    value : Boolean
){
    // true sets isPrimary to 1, false to 0; editAddress must hold an Address or the cast throws.
    val address =   if (value) (editAddress.value as Address).copy(isPrimary = 1).preserveBase(editAddress.value) else (editAddress.value as Address).copy(isPrimary = 0).preserveBase(editAddress.value)
    repository.emitEditAddressState(address)
}
