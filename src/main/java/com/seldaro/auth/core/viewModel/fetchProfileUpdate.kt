/*
 * Sends a profile update and stops loading whatever the outcome. It applies the payload and calls
 * onSuccess only on a SUCCESS status with a payload; otherwise onError gets the server message or
 * a fallback.
 */
package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.feature.auth.network.UpdateUserProfileRequest

suspend fun AuthViewModel.fetchProfileUpdate(
    request: UpdateUserProfileRequest,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    val result = AuthNetwork.shared().updateProfileAsync(request).getOrNull()
    stopLoading()
    val payload = result?.payload
    if (result?.status == "SUCCESS" && payload != null) {
        applyProfileUpdate(payload)
        onSuccess()
    } else {
        onError(result?.message ?: "Failed to update profile")
    }
}
