/*
 * Fetches employees through the shared network client, following the same store-or-log path as
 * retrieveBusinessEmployees.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.employee.model.EmployeeWithUser
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

suspend fun EmployeeViewModel.retrieveEmployees(request: FetchEmployeeRequest) {
    EmployeeNetwork.shared().retrieve(request) { response ->
        stopLoading()
        val payload: List<EmployeeWithUser>? = response?.payload
        if (response != null && payload != null && payload.isNotEmpty()) {
            scope.launch { storeRetrievedEmployees(response) }
        } else {
            // An empty list is treated like a missing one, so nothing is stored and storage is not
            // reloaded.
            SeldaroLogger.e("EmployeeViewModel", "retrieve: null or empty payload in response")
        }
    }
}
