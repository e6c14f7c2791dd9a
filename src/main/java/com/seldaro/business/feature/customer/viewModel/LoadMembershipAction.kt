package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Action — looks up the customer by mobile to check membership status.
 * A customer with a non-empty id is persisted via [PersistMembershipAction].
 */
internal class LoadMembershipAction(
    private val request: FindCustomerRequest,
    private val model: CustomerViewModel,
) {
    suspend fun run() {
        CustomerNetwork.shared().findCustomerByMobile(request) { response: FindCustomerResponse? ->
            val payload = response?.payload
            // A customer with an empty id counts as not found, so nothing is emitted or stored and
            // only an error is logged.
            if (payload != null && payload.id.isNotEmpty()) {
                // Persisting is launched on model.scope, so it can complete after run() returns.
                model.scope.launch {
                    PersistMembershipAction(model, payload).run()
                }
            } else {
                SeldaroLogger.e("CustomerViewModel", "loadMembership: null or empty customer in response")
            }
        }
    }
}
