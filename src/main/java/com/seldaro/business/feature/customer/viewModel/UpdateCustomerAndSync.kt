package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.launch

/**
 * Sends the update request, updates [CustomerViewModel]'s flows, and writes the updated
 * row to the local database — all in one call.
 *
 * Does NOT navigate — the caller decides what to do on [callBack](true).
 */
suspend fun updateCustomerAndSync(
    request: UpdateCustomerRequest,
    model: CustomerViewModel,
    callBack: (Boolean) -> Unit,
) {
    CustomerNetwork.shared().updateCustomer(request) { res ->
        model.stopLoading()
        val updated = res?.payload
        if (updated == null) { callBack(false); return@updateCustomer }

        // A payload with an empty id counts as failure.
        if (updated.id.isNotEmpty()) {
            model.scope.launch {
                model.repository.emitCustomer(updated)
                model.repository.emitAllCustomers(
                    model.repository.allCustomer.value.map {
                        // A customer missing from the list is not added.
                        if (it.id == updated.id) updated else it
                    }
                )
                CustomerDatabaseTable().insert(updated)
            }
            // Fires without waiting for the launched block, so the flows and the local row may not
            // be updated yet.
            callBack(true)
        } else {
            callBack(false)
        }
    }
}
