package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer

/** Action — emits filtered search results into repository. */
internal class EmitSearchResultsAction(
    private val model: CustomerViewModel,
    private val items: List<Customer>,
) {
    suspend fun run() {
        // Results are emitted as given; an empty result is not filtered out.
        model.repository.emitAllCustomers(items)
    }
}
