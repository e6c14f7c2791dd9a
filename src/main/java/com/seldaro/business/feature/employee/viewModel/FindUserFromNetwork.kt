/*
 * Looks up a user through the shared employee network client and reports the found user, or null,
 * to the caller's callback.
 */
package com.seldaro.business.feature.employee.viewModel

import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.employee.network.FindUserRequest
import kotlinx.coroutines.launch

suspend fun EmployeeViewModel.findUserFromNetwork(request: FindUserRequest, callBack: (SeldaroUser?) -> Unit) {
    EmployeeNetwork.shared().findUser(request) { response ->
        stopLoading()
        // A null response, null payload or blank id all count as not found, so the stored profile
        // is cleared and the callback gets null.
        if (response != null && response.payload?.id?.isNotBlank() == true) {
            scope.launch { emitUserProfile(response) }
            callBack(response.payload)
        } else {
            scope.launch { clearUserProfile() }
            callBack(null)
        }
    }
}
