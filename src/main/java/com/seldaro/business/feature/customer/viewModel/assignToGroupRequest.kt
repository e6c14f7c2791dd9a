/*
 * Sends a customer update to the server and stops the loading state once a reply arrives. When the
 * reply carries a customer with a non-empty id, the customer becomes the repository's current
 * customer, replaces its entry in the full list and is written to the local table; the callback
 * then gets true, otherwise false.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.launch

internal suspend fun assignToGroupRequest(
    request: UpdateCustomerRequest,
    model: CustomerViewModel,
    callBack: (Boolean) -> Unit,
) {
    CustomerNetwork.shared().updateCustomer(request) { response ->
        model.stopLoading()
        val updatedCustomer = response?.payload
        if (updatedCustomer != null && updatedCustomer.id.isNotEmpty()) {
            model.scope.launch {
                model.repository.emitCustomer(updatedCustomer)
                // Only an entry with a matching id is swapped. If no entry matches, the list is
                // emitted unchanged and the customer is not added.
                val updatedList = model.repository.allCustomer.value.map {
                    if (it.id == updatedCustomer.id) updatedCustomer else it
                }
                model.repository.emitAllCustomers(updatedList)
                val table = CustomerDatabaseTable()
                table.insert(updatedCustomer)
            }
            callBack(true)
        } else {
            callBack(false)
        }
    }
}
