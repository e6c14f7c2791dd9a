/*
 * Fetches customers through the shared customer network; its callback ends the view model's
 * loading state, then publishes a non-empty payload to the repository in a coroutine on the view
 * model's scope, or else logs an error.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/** Action — fetches customers, stops the loading state and publishes a non-empty result. */
internal class LoadCustomersAction(
    private val request: FetchCustomerRequest,
    private val model: CustomerViewModel,
) {
    suspend fun run() {
        CustomerNetwork.shared().retrieveCustomer(request) { response: FetchCustomerResponse? ->
            model.stopLoading()
            val payload = response?.payload
            // A null response, a null payload and an empty list all take the logging branch, and
            // loading is already stopped in each case.
            if (!payload.isNullOrEmpty()) {
                model.scope.launch {
                    model.repository.emitAllCustomers(payload)
                }
            } else {
                SeldaroLogger.e("CustomerViewModel", "loadCustomers: null or empty payload in response")
            }
        }
    }
}
