package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer

/** Action — emits the given customer list into the repository. */
internal class LoadCustomersFromStorageAction(
    private val model: CustomerViewModel,
    private val data: List<Customer>,
) {
    suspend fun run() {
        // Unlike LoadCustomersAction, there is no empty check; an empty list is emitted as is.
        model.repository.emitAllCustomers(data)
    }
}
