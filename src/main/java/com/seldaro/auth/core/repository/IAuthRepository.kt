/*
 * Declares a read-only view of auth session state: observable StateFlow properties plus three
 * plain snapshot values, with no member that writes. Code that depends on this interface can
 * collect or read session state but cannot emit new values.
 */
package com.seldaro.auth.core.repository

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.locale.Localization
import kotlinx.coroutines.flow.StateFlow

interface IAuthRepository {

    val tempAuthState: StateFlow<SeldaroUser>

    val isLoggedIn: StateFlow<Boolean>

    val isAuthContainerVisible: StateFlow<Boolean>

    val authUser: StateFlow<SeldaroUser>

    val selectedBannerLanguage: StateFlow<Language>

    val localization: StateFlow<Localization>

    val mobile: StateFlow<String>

    val profiles: StateFlow<List<UserProfile>>

    val authStateSeal: StateFlow<AuthState>

    val permissions: StateFlow<List<String>>

    val authStateValue: SeldaroUser

    val isLoggedInValue: Boolean

    val isAuthContainerVisibleValue: Boolean
}
