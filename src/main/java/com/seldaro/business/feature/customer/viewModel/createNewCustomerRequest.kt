/*
 * Creates a customer on the server and stops the loading state once a reply arrives. A reply with
 * a non-empty id is emitted as the current customer, added to the full list and written to the
 * local table; the callback reports whether this happened.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.launch

internal suspend fun createNewCustomerRequest(
    request: CreateCustomerRequest,
    model: CustomerViewModel,
    callBack: (Boolean) -> Unit,
) {
    CustomerNetwork.shared().createCustomer(request) { response ->
        model.stopLoading()
        val newCustomer = response?.payload
        if (newCustomer != null && newCustomer.id.isNotEmpty()) {
            model.scope.launch {
                model.repository.emitCustomer(newCustomer)
                val current = model.repository.allCustomer.value
                val newList = current.toMutableList()
                // Index 0 puts the new customer first, so a list [A, B] becomes [new, A, B].
                newList.add(0, newCustomer)
                model.repository.emitAllCustomers(newList)
                val table = CustomerDatabaseTable()
                table.insert(newCustomer)
            }
            callBack(true)
        } else {
            callBack(false)
        }
    }
}
