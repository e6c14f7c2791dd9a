package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.storage.table.customer.CustomerDatabaseTable

/** Action — insert paginated payload into DB and append to in-memory repository state. */
internal class AppendMoreCustomersAction(
    private val payload: List<Customer>,
    private val model: CustomerViewModel,
) {
    suspend fun run() {
        CustomerDatabaseTable().insert(payload)
        // The page is appended to a copy of the current list without deduplication, so a page
        // delivered twice appears twice.
        val updated = model.repository.allCustomer.value.toMutableList()
        updated.addAll(payload)
        model.repository.emitAllCustomers(updated)
    }
}
