package com.seldaro.business.feature.customer.viewModel

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.storage.store.UserDefaults

/** Action — emits the membership customer into the repository and stores it in UserDefaults. */
internal class PersistMembershipAction(
    private val model: CustomerViewModel,
    private val found: Customer,
) {
    suspend fun run() {
        // The repository is updated before encoding and storing, so a failure there leaves memory
        // updated but nothing saved.
        model.repository.emitCustomer(found)
        val serialized = model.jsonDecoder.encodeToString(Customer.serializer(), found)
        UserDefaults.shared().store("membership_details", serialized)
    }
}
