package com.seldaro.auth.core.state

import com.seldaro.core.feature.auth.model.SeldaroUser

// - Sealed Class for Auth UI State Control
sealed class AuthState {
    data object Loading : AuthState() //Auth Initialization State

    data object Unauthenticated : AuthState() //Unauthenticated User State

    data class Authenticated(
        val user: SeldaroUser,
        val hasValidToken: Boolean = true
    ) : AuthState()

    /**
     * A guest carries only an id and no SeldaroUser.
     */
    data class Guest(
        val guestId: String
    ) : AuthState()
}
