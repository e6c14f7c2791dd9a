/*
 * Saves a fetched customer payload to the local table, then has the view model reload its
 * customers from that storage.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.storage.table.customer.CustomerDatabaseTable

internal fun storeFetchedCustomers(response: FetchCustomerResponse, model: CustomerViewModel) {
    val table = CustomerDatabaseTable()
    table.insert(response.payload)
    model.loadCustomersFromStorage()
}
