package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.address.AddressDatabaseTable

/**
 * Stores the fetched business address list in the local [AddressDatabaseTable], reloads the addresses
 * for [businessId] and then invokes [callback].
 */
internal suspend fun AddressViewModel.emitBusinessAddresses(
    payload     : List<Address>,
    businessId  : String,
    callback    : () -> Unit,
){

    // Insert comes first so the business reload includes the payload; callback fires after the
    // reload returns.
    AddressDatabaseTable().insert(payload)
    loadAllAddressForBusiness(businessId)
    callback()
}
