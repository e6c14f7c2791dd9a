/*
 * Looks up a customer by mobile number. When the reply holds one with a non-empty id, it is
 * emitted as the repository's current customer; otherwise only an error is logged. The loading
 * state is not touched, and no callback is involved.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

internal suspend fun findCustomerByMobileRequest(request: FindCustomerRequest, model: CustomerViewModel) {
    CustomerNetwork.shared().findCustomerByMobile(request) { response ->
        val customer = response?.payload
        if (customer != null && customer.id.isNotEmpty()) {
            model.scope.launch { model.repository.emitCustomer(customer) }
        } else {
            SeldaroLogger.e("CustomerViewModel", "findCustomerByMobile: null or empty customer in response")
        }
    }
}
