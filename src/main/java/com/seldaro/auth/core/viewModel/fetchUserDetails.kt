/*
 * Fetches a user, stores it in the local user table and then passes it to the callback. A failed
 * call, a missing payload or an empty id only logs a warning, and the callback is not called.
 */
package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.user.UserDatabaseTable

/**
 * id is used only in the warning message.
 */
suspend fun AuthViewModel.fetchUserDetails(request: GetUserRequest, callBack: (SeldaroUser) -> Unit, id: String) {
    val result = AuthNetwork.shared().getUserAsync(request).getOrNull()
    val payload = result?.payload
    if (payload != null && payload.id.isNotEmpty()) {
        UserDatabaseTable().insert(payload)
        callBack(payload)
    } else {
        SeldaroLogger.w("AuthViewModel", "getUserDetails: empty or missing user payload for id='$id'")
    }
}
