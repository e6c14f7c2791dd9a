/*
 * Reads one business's stored addresses from the local address table and publishes them as the
 * repository's full address list. The emit is launched in the model's scope so that it runs in a
 * coroutine.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.storage.table.address.AddressDatabaseTable
import kotlinx.coroutines.launch

internal class BusinessAddressLoader(
    private val businessId: String,
    private val model: AddressViewModel,
) {
    fun run() {
        val databaseTable = AddressDatabaseTable()
        databaseTable.retrieveForBusiness(this.businessId) { addressList ->
            model.scope.launch {
                model.repository.emitAllAddressState(addressList)
            }
        }
    }
}
