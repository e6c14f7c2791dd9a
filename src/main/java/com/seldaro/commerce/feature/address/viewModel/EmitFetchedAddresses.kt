package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.address.AddressDatabaseTable

/**
 * Stores the fetched address list in the local [AddressDatabaseTable], reloads the addresses for the
 * current user and then invokes [callback].
 */
internal suspend fun AddressViewModel.emitFetchedAddresses(
    payload  : List<Address>,
    callback : () -> Unit
){
    // Insert precedes the reload so the reload reads the stored rows; callback runs last.
    AddressDatabaseTable().insert(payload)
    loadAllAddressForUser()
    callback()
}
