package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.CheckAccountRequest
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.feature.locale.Localization
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.AuthRoute
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.user.UserDatabaseTable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared auth ViewModel backing the account check, OTP, MPin, registration,
 * profile and language flows. State is held by the shared [repository].
 */
class AuthViewModel : AppViewModel() {
    /**
     * The repository comes from the AuthHandler singleton, so every AuthViewModel instance reads
     * and writes the same flows. State outlives any single screen.
     */
    val repository = AuthHandler.shared().repository

    init {
        // Construction alone starts the logged-in check and language restore. Creating a second
        // instance repeats both.
        AuthHandler.shared().checkIfLoggedIn()
        loadLanguage()
    }

    val tempAuthUser: StateFlow<SeldaroUser> get() = repository.tempAuthState
    val profiles: StateFlow<List<UserProfile>> get() = repository.profiles
    val authUser: StateFlow<SeldaroUser> get() = repository.authUser
    val isLoggedIn: StateFlow<Boolean?> get() = repository.isLoggedIn
    val isAuthContainerVisible: StateFlow<Boolean?> get() = repository.isAuthContainerVisible
    val selectedBannerLanguage: StateFlow<Language?> = repository.selectedBannerLanguage

    // Guards against overlapping account checks.
    private var isCheckingAccount = false

    // Entered password.
    private val passwordState = MutableStateFlow("")
    val password: StateFlow<String> get() = passwordState

    // Per-field error messages, surfaced by the shared input views. Cleared on a
    // fresh submission; set from a failed OTP / password / set-MPin / register.
    val otpError: StateFlow<String> get() = _otpError
    private val _otpError = MutableStateFlow("")

    val passwordError: StateFlow<String> get() = _passwordError
    private val _passwordError = MutableStateFlow("")

    // Account/login submission error (account check, OTP send).
    // Cleared when the form is submitted.
    val loginError: StateFlow<String> get() = _loginError
    private val _loginError = MutableStateFlow("")

    val setPasswordError: StateFlow<String> get() = _setPasswordError
    private val _setPasswordError = MutableStateFlow("")

    // Registration submission error. Cleared whenever a new registration is attempted.
    val registerError: StateFlow<String> get() = _registerError
    private val _registerError = MutableStateFlow("")

    val mobile: StateFlow<String?> = repository.mobile

    fun goBack() {
        navigationHandler?.navigateBackSafe()
    }

    fun showAuthContainer() {
        scope.launch {
            repository.emitIsAuthContainerVisible(true)
        }
    }

    fun hideAuthContainer() {
        scope.launch {
            repository.emitIsAuthContainerVisible(false)
        }
    }

    /** Sets the logged-in flag, dismisses the auth overlay and notifies the login-success listener. */
    fun completeLogin() {
        // The two emits are only launched, not awaited, and the listener is invoked synchronously.
        // onLoginSuccess can therefore run before isLoggedIn or isAuthContainerVisible has
        // changed.
        mainScope.launch { repository.emitIsLoggedIn(true) }
        hideAuthContainer()
        AuthHandler.shared().onLoginSuccess?.invoke()
    }

    fun setmobile(mobile: String) {
        scope.launch {
            repository.emitMobile(mobile)
        }
    }

    // ── Language + localisation ──────────────────────────────────────────────

    /**
     * Restores the persisted language and localization; on a first run (no saved
     * language) the default (English) is applied and downloaded.
     */
    fun loadLanguage() {
        val storedLanguage =
            UserDefaults.shared().retrieve("Language")
        val storedLocalization =
            UserDefaults.shared().retrieve("Localization")
        // An empty stored value counts as no saved language.
        if (storedLanguage.isNotEmpty()) {
            val language = try {
                jsonDecoder.decodeFromString(Language.serializer(), storedLanguage)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine is not logged and treated as
                // corrupt data.
                if (e is CancellationException) throw e
                SeldaroLogger.e("AuthViewModel", "loadLanguage: failed to parse stored language: ${e.message}", e)
                // An unparsable stored language falls back to English for this session only. The
                // bad stored value is left in place and is hit again on the next load.
                mainScope.launch {
                    repository.emitSelectedBannerLanguage(Language("en", "English"))
                    downloadLanguage("en")
                }
                return
            }
            mainScope.launch { repository.emitSelectedBannerLanguage(language) }
            // A stored localization is applied without re-downloading. It is fetched only when
            // missing or unparsable.
            if (storedLocalization.isNotEmpty()) {
                applyStoredLocalization(language.code, storedLocalization)
            } else {
                downloadLanguage(language.code)
            }
        } else {
            // First run: no persisted language yet — default to English and download it.
            mainScope.launch {
                repository.emitSelectedBannerLanguage(Language("en", "English"))
                downloadLanguage("en")
            }
        }
    }

    private fun applyStoredLocalization(languageCode: String, stored: String) {
        val localization = try {
            jsonDecoder.decodeFromString(Localization.serializer(), stored)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthViewModel", "loadLanguage: failed to parse stored localization: ${e.message}", e)
            // Corrupt cached localization is replaced by a fresh download of the same language
            // code.
            downloadLanguage(languageCode)
            return
        }
        mainScope.launch {
            repository.emitLocalization(localization)
        }
    }

    /** Updates and persists the selected banner language, then fetches its localization. */
    fun updateLanguage(language: Language?) {
        language?.let { lang ->
            val encoded = jsonDecoder.encodeToString(Language.serializer(), lang)
            // A null language is a no-op. Otherwise the choice is persisted before it is emitted,
            // so a restart restores it.
            UserDefaults.shared().store(
                "Language",
                encoded
            )
            mainScope.launch {
                repository.emitSelectedBannerLanguage(lang)
            }
            downloadLanguage(lang.code)
        }
    }

    // ── Session ──────────────────────────────────────────────────────────────

    /** Clears credentials + session, then returns the user to the splash screen. */
    fun logout() {
        // Remove the cached membership snapshot.
        UserDefaults.shared().remove("membership_details")
        AuthHandler.shared().logout()
        // Drop the in-memory user so no UI reads as signed-in before the next sign-in.
        mainScope.launch {
            // A blank SeldaroUser is emitted rather than null, so readers of tempAuthUser never
            // see null after logout.
            repository.emitTempAuthState(SeldaroUser())
        }
        navigationHandler?.navigate(AuthRoute.Splash)
    }

    // ── Auth actions ─────────────────────────────────────────────────────────

    /**
     * Sends an OTP to the given mobile number and stores the returned OTP id.
     * A failure is surfaced through [loginError].
     */
    fun sendOTP(mobile: String, diaCode: String) {
        // The dial code is kept on the handler for later steps that read it there.
        AuthHandler.shared().dialCode = diaCode
        val request = SendOtpRequest(
            mobile = mobile,
            dialCode = diaCode,
            appId = SeldaroClientConfig.appId
        )

        scope.launch {
            _loginError.emit("")
            // A transport failure gives a null response, so it takes the same error path as a
            // non-SUCCESS status.
            val response = OtpNetwork.shared().sendOtpAsync(request).getOrNull()
            if (response?.status == "SUCCESS") {
                // A SUCCESS without an otpId stores an empty id, which verifyOTP then sends as is.
                AuthHandler.shared().otpId = response?.payload?.otpId ?: ""
                mainScope.launch { onOtpSent() }
            } else {
                // Both a null and an empty server message fall back to the default text.
                val errorMsg = response?.message?.ifEmpty { "Failed to send OTP. Please try again." } ?: "Failed to send OTP. Please try again."
                SeldaroLogger.e("AuthViewModel", "sendOTP failed: $errorMsg")
                _loginError.emit(errorMsg)
            }
        }
    }

    /**
     * Verifies the OTP, logs the user in and persists the session.
     */
    fun verifyOTP(mobile: String, dialCode: String, otp: String) {
        // Loading stays on across both the verify and the login call. It is stopped before either
        // result is acted on.
        startLoading()
        val verifyRequest = VerifyOtpRequest(
            otpId = AuthHandler.shared().otpId,
            otp = otp,
            mobile = mobile,
            dialCode = dialCode
        )

        scope.launch {
            _otpError.emit("")
            val verifyResponse = OtpNetwork.shared().verifyOtpAsync(verifyRequest).getOrNull()
            // A null response and verified == false are treated alike.
            if (verifyResponse?.verified != true) {
                stopLoading()
                _otpError.emit(verifyResponse?.message ?: "OTP verification failed")
                return@launch
            }

            // Login after OTP sends an empty name. Only register supplies one.
            val loginResponse = AuthNetwork.shared()
                .loginAsync(AuthRequest(mobile = mobile, dialCode = dialCode, name = ""))
                .getOrNull()
            stopLoading()

            val user = loginResponse?.payload
            val hasToken = !loginResponse?.token.isNullOrEmpty()

            // A user counts as logged in only with an id of at least 6 characters. For example,
            // "12345" or a missing payload leads to onOtpNotVerified.
            if (user?.id != null && user.id.length >= 6) {
                if (hasToken) {
                    AuthHandler.shared().storeSession(user, loginResponse?.token ?: "", loginResponse?.refreshToken ?: "", loginResponse?.expiresAt ?: "")
                } else {
                    // Without a token, the user is persisted and emitted but isLoggedIn is not set
                    // here. verifyPassword's tokenless branch does set it.
                    AuthHandler.shared().persistSessionUserSnapshot(user)
                    repository.emitAuthState(user)
                }
                mainScope.launch { onOtpVerified(user) }
            } else {
                // A failed login after a successful OTP verify leaves otpError empty. Only
                // onOtpNotVerified reports it.
                mainScope.launch { onOtpNotVerified() }
            }
        }
    }

    /**
     * Verifies the password (MPin) and persists the session.
     */
    fun verifyPassword(mobile: String, dialCode: String, password: String) {
        startLoading()
        val request = VerifyPasswordRequest(mobile = mobile, dialCode = dialCode, password = password)

        scope.launch {
            _passwordError.emit("")
            val response = AuthNetwork.shared().verifyPasswordAsync(request).getOrNull()
            stopLoading()
            val user = response?.payload
            // Success needs both a SUCCESS status and a non-null payload. Either one missing goes
            // to passwordError.
            if (response?.status == "SUCCESS" && user != null) {

                if (!response?.token.isNullOrEmpty()) {
                    AuthHandler.shared().storeSession(user, response?.token ?: "", response?.refreshToken ?: "", response?.expiresAt ?: "")
                } else {
                    AuthHandler.shared().persistSessionUserSnapshot(user)
                    repository.emitAuthState(user)
                    repository.emitIsLoggedIn(true)
                }
                mainScope.launch { onPasswordSet(user) }
            } else {
                val errorMsg = response?.message?.ifEmpty { "Invalid password" } ?: "Invalid password"
                SeldaroLogger.e("AuthViewModel", "verifyPassword failed: $errorMsg")
                _passwordError.emit(errorMsg)
            }
        }
    }

    /**
     * Checks if account exists and triggers appropriate action:
     * - Has password → transitions to MPin password entry
     * - No password + existing user → stores the user and sends OTP
     * - Otherwise → sends OTP for new registration
     *
     * [callback] receives the request failure message, or null. Calls made while a
     * check is still running are ignored.
     */
    fun checkAccount(mobile: String, diaCode: String, callback: (String?) -> Unit = {}) {
        // A call arriving before the previous network result is back returns immediately. Its
        // callback is never invoked.
        if (isCheckingAccount) return
        isCheckingAccount = true
        AuthHandler.shared().dialCode = diaCode
        val request = CheckAccountRequest(mobile = mobile, dialCode = diaCode, name = "")

        scope.launch {
            // Clear any previous submission error and show Loading in the button.
            _loginError.emit("")
            startLoading()
            val result = AuthNetwork.shared().checkAccountAsync(request)
            // The flag is cleared as soon as the result arrives, before routing. A new check can
            // start while this one still dispatches.
            isCheckingAccount = false
            stopLoading()
            // The callback gets only the failure message. It runs before the response is
            // inspected, so it receives null even when the response is null.
            callback(result.exceptionOrNull()?.message)
            val response = result.getOrNull()
            // Surface an empty response under the mobile field.
            response ?: run {
                SeldaroLogger.e("AuthViewModel", "checkAccount: null result")
                _loginError.emit("Unable to reach server. Please check your connection.")
            }
            response ?: return@launch

            // hasPassword takes precedence. The payload name is checked only when no password is
            // set.
            if (response.hasPassword) {
                // PIN-holding user → MPin screen to enter the PIN.
                mainScope.launch { onAccountChecked(response) }
            } else if (response.payload?.name.isNullOrEmpty()) {
                // No existing user: send OTP for signup.
                sendOTP(mobile, diaCode)
            } else {
                // Existing user without password → authenticate via OTP.
                SeldaroLogger.d("AuthViewModel", "checkAccount: existing user without password, sending OTP")
                // The existing user is kept in tempAuthUser so setPassword can later persist it.
                response?.payload?.let { user -> repository.emitTempAuthState(user) }
                sendOTP(mobile, diaCode)
            }
        }
    }

    /**
     * Sets the password for the user in the temporary auth state.
     */
    fun setPassword(userId: String, password: String) {
        startLoading()
        val request = SetPasswordRequest(id = userId, password = password)
        // Taken now: tempAuthUser can be reset or replaced while the request runs.
        val sentUser = tempAuthUser.value
        scope.launch {
            _setPasswordError.emit("")
            val response = AuthNetwork.shared().setPasswordAsync(request).getOrNull()
            stopLoading()
            if (response?.status == "SUCCESS") {
                // The persisted user is the signed-in user whose id was sent, falling back to
                // tempAuthUser as it was when the request was sent.
                val user = authUser.value.takeIf { it.id == userId } ?: sentUser
                AuthHandler.shared().persistSessionUserSnapshot(user)
                mainScope.launch { onPasswordSet(user) }
            } else {
                val errorMsg = response?.message?.ifEmpty { "Failed to set MPin. Please try again." } ?: "Failed to set MPin. Please try again."
                SeldaroLogger.e("AuthViewModel", "setPassword failed: $errorMsg")
                _setPasswordError.emit(errorMsg)
            }
        }
    }

    /**
     * Registers a new user and persists the session.
     */
    fun register(mobile: String, diaCode: String, name: String) {
        startLoading()
        val registerRequest = AuthRequest(
            mobile = mobile,
            dialCode = diaCode,
            name = name
        )

        scope.launch {
            _registerError.emit("")
            val response = AuthNetwork.shared().registerAsync(registerRequest).getOrNull()
            stopLoading()
            val user = response?.payload
            val hasToken = !response?.token.isNullOrEmpty()

            // The same rule as OTP login applies: a payload id shorter than 6 characters counts as
            // failure.
            if (user?.id != null && user.id.length >= 6) {
                if (hasToken) {
                    AuthHandler.shared().storeSession(user, response?.token ?: "", response?.refreshToken ?: "", response?.expiresAt ?: "")
                } else {
                    AuthHandler.shared().persistSessionUserSnapshot(user)
                    repository.emitAuthState(user)
                }
                mainScope.launch { onRegistered(user) }
            } else {
                // Surface the backend rejection instead of silently no-op'ing.
                val errorMsg = response?.message?.ifEmpty { "Registration failed. Please try again." } ?: "Registration failed. Please try again."
                SeldaroLogger.e("AuthViewModel", "register failed: $errorMsg")
                _registerError.emit(errorMsg)
            }
        }
    }

    // ── Language internals ───────────────────────────────────────────────────

    private fun downloadLanguage(code: String) {
        val request = LanguageRequest(
            code = code
        )
        scope.launch {
            fetchLanguage(request, code)
        }
    }

    /**
     * A new list is built on each call. "en" matches the fallback language used by loadLanguage.
     */
    fun getAllLanguageList(): ArrayList<Language> {
        return arrayListOf(
            Language("en", "English"),
            Language("es", "Español"),
            Language("fr", "Français"),
            Language("de", "Deutsch"),
            Language("it", "Italiano"),
            Language("pt", "Português"),
            Language("hi", "हिंदी"),
            Language("bn", "বাংলা"),
            Language("ur", "اردو"),
            Language("zh", "中文"),
            Language("ja", "日本語"),
            Language("ko", "한국어"),
            Language("ar", "العربية"),
            Language("ru", "Русский")
        )
    }

    /**
     * Fetches a user's details by their unique ID from local storage (UserDatabaseTable)
     * and, if no user is found locally, from the API.
     *
     * @param id The unique identifier of the user to fetch.
     * @param callBack A callback function that receives the fetched `SeldaroUser?` object,
     *                 or `null` if the user couldn't be found.
     */
    fun getUserDetails(id: String, callBack: (SeldaroUser?) -> Unit){
        // The API is called only when the local table returns no rows.
        getUserDetailsFromStorage(id) { user ->
            if (user != null) {
                callBack(user)
            } else {
                val request = GetUserRequest(
                    id = id.trim()
                )
                scope.launch {
                    fetchUserDetails(request, callBack, id)
                }
            }
        }
    }

    private fun getUserDetailsFromStorage(id: String, callBack: (SeldaroUser?) -> Unit) {
        val userTable = UserDatabaseTable()
        userTable.retrieve(id) { users ->
            if (users.isNotEmpty()) {
                // When several rows match, only the first is returned.
                callBack(users.first())
            } else {
                callBack(null)
            }
        }
    }

    // ── Profile Management ───────────────────────────────────────────────────

    /**
     * Updates the authenticated user's profile.
     *
     * @param userId The ID of the user to update.
     * @param name New name (optional).
     * @param email New email (optional).
     * @param mobile New mobile/phone number (optional).
     * @param profilePicture New profile picture URL (optional).
     * @param gender New gender (optional, sent as 0 when absent).
     * @param address New address (optional).
     * @param onSuccess Callback invoked upon a successful update.
     * @param onError Callback invoked upon failure.
     */
    fun updateProfile(
        userId: String,
        name: String? = null,
        email: String? = null,
        mobile: String? = null,
        profilePicture: String? = null,
        gender: Int? = null,
        address: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()
        val request = UpdateUserProfileRequest(
            userId = userId,
            name = name,
            email = email,
            mobile = mobile,
            gender = gender ?: 0,
            address = address,
            profilePicture = profilePicture
        )
        scope.launch {
            fetchProfileUpdate(request, onSuccess, onError)
        }
    }

    /**
     * Syncs a server-confirmed updated user into local session storage and reactive states.
     */
    internal fun applyProfileUpdate(updated: SeldaroUser) {
        // The snapshot is persisted synchronously, before the launched flow updates run.
        AuthHandler.shared().persistSessionUserSnapshot(updated)
        val authAppId = SeldaroClientConfig.appId
        // Profiles are computed from the value at call time. Only entries for this app's appId
        // receive the updated user.
        val refreshedProfiles = repository.profiles.value.map { profile ->
            if (profile.appId == authAppId) profile.copy(user = updated) else profile
        }
        mainScope.launch {
            repository.emitAuthState(updated)
            repository.emitProfiles(refreshedProfiles)
            // The seal is refreshed only when already Authenticated. Any other state is never
            // promoted by a profile update.
            if (repository.authStateSeal.value is AuthState.Authenticated) {
                repository.emitAuthStateSeal(AuthState.Authenticated(user = updated))
            }
        }
    }
}
