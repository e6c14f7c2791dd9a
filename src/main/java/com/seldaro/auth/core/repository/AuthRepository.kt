/*
 * Holds the client's auth session as independent MutableStateFlow holders, each paired with a
 * read-only StateFlow view and an internal emit function that overwrites its value. Code in the
 * same module writes through the emit functions, while everything else collects the StateFlow
 * properties or reads the snapshot getters at the end. The holders are not linked, so emitting one
 * never changes another, and a caller updating several must emit each one itself.
 */
package com.seldaro.auth.core.repository

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.locale.Localization
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every holder starts from a default value, and collectors get that default as soon as they
 * subscribe, before any emit; for example, authStateSeal first yields AuthState.Loading and
 * sessionState yields null.
 */
class AuthRepository {

    /**
     * Temporary state to store intermediate SeldaroUser values
     */
    private val _tempAuthState = MutableStateFlow(SeldaroUser())
    val tempAuthState: StateFlow<SeldaroUser> = _tempAuthState
    /**
     * StateFlow conflates by equality, so emitting a SeldaroUser equal to the current one notifies
     * no collector; the same holds for every emit function below.
     */
    internal fun emitTempAuthState(value: SeldaroUser) {
        _tempAuthState.value = value
    }

    /**
     * Indicates whether the user is logged in.
     */
    private val _isLoggedInState = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedInState
    internal fun emitIsLoggedIn(value: Boolean) {
        _isLoggedInState.value = value
    }

    /**
     * Indicates whether the Auth Container Modal is visible.
     */
    private val _isAuthContainerVisibleState = MutableStateFlow(false)
    val isAuthContainerVisible: StateFlow<Boolean> = _isAuthContainerVisibleState
    internal fun emitIsAuthContainerVisible(value: Boolean) {
        _isAuthContainerVisibleState.value = value
    }

    /**
     * Authenticated user state.
     * Holds the logged-in user data.
     */
    private val _authState = MutableStateFlow(SeldaroUser())
    val authUser: StateFlow<SeldaroUser> = _authState
    internal fun emitAuthState(value: SeldaroUser) {
        _authState.value = value
    }

    /**
     * Selected language for banner display.
     */
    private val _selectedBannerLanguageState = MutableStateFlow(Language())
    val selectedBannerLanguage: StateFlow<Language> = _selectedBannerLanguageState
    internal fun emitSelectedBannerLanguage(value: Language) {
        _selectedBannerLanguageState.value = value
    }

    /**
     * Current localization state.
     */
    private val _localizationState = MutableStateFlow(Localization())
    val localization: StateFlow<Localization> = _localizationState
    internal fun emitLocalization(value: Localization) {
        _localizationState.value = value
    }

    /**
     * Mobile number of the logged-in user.
     */
    private val _mobileState = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobileState
    internal fun emitMobile(value: String) {
        _mobileState.value = value
    }

    /**
     * List of user profiles.
     */
    private val _profilesState = MutableStateFlow<List<UserProfile>>(emptyList())
    val profiles: StateFlow<List<UserProfile>> = _profilesState
    /**
     * A list equal to the current one, with the same elements in the same order, is not
     * re-emitted, and mutating a list after emitting it notifies nobody because the flow still
     * holds that same reference.
     */
    internal fun emitProfiles(value: List<UserProfile>) {
        _profilesState.value = value
    }

    /**
     * Active application ID.
     */
    private val _activeAppId = MutableStateFlow("")
    val activeAppId: StateFlow<String> = _activeAppId
    internal fun emitActiveAppId(value: String) {
        _activeAppId.value = value
    }

    // - Sealed State for Routers
    private val _authStateSeal = MutableStateFlow<AuthState>(AuthState.Loading)
    /**
     * Starts as Loading, so a router collecting this flow sees Loading until the first
     * emitAuthStateSeal call; nothing here keeps it in step with isLoggedIn or authUser.
     */
    val authStateSeal: StateFlow<AuthState> = _authStateSeal
    internal fun emitAuthStateSeal(value: AuthState) {
        _authStateSeal.value = value
    }

    // - Session State Profile
    private val _sessionState = MutableStateFlow<UserProfile?>(null)
    /**
     * Null means no session profile has been set, and emitSessionState(null) returns the flow to
     * that state.
     */
    val sessionState: StateFlow<UserProfile?> = _sessionState
    internal fun emitSessionState(value: UserProfile?) {
        _sessionState.value = value
    }

    // - Session State Permissions
    private val _permissions = MutableStateFlow<List<String>>(emptyList())
    val permissions: StateFlow<List<String>> = _permissions
    internal fun emitPermissions(value: List<String>) {
        _permissions.value = value
    }

    /**
     * Provides direct access to the authUser state value.
     */
    val authStateValue: SeldaroUser
        get() = _authState.value

    /**
     * Reads the current value without suspending or subscribing, so it reflects only the latest
     * emit and never updates afterward; collect isLoggedIn to observe changes.
     */
    val isLoggedInValue: Boolean
        get() = _isLoggedInState.value

    val isAuthContainerVisibleValue: Boolean
        get() = _isAuthContainerVisibleState.value

}
