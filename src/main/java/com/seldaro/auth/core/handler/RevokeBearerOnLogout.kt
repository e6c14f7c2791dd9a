package com.seldaro.auth.core.handler

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Best-effort: revokes [revokeBearer] on the backend.
 *
 * Failures, whether returned as a failed result or thrown, are logged and
 * swallowed.
 */
internal suspend fun revokeBearerOnLogout(revokeBearer: String) {
    // logoutAsync can fail in two ways: as a failed Result, checked under onSuccess, or as a
    // throw, caught under onFailure.
    runCatching { AuthNetwork.shared().logoutAsync(revokeBearer) }
        .onSuccess { result ->
            result.exceptionOrNull()?.let {
                SeldaroLogger.w("AuthHandler", "logout: server revoke failed — ${it.message}")
            }
        }
        .onFailure {
            if (it is CancellationException) throw it
            SeldaroLogger.w("AuthHandler", "logout: server revoke threw — ${it.message}")
        }
}
