package com.seldaro.auth.core.handler

import com.seldaro.auth.core.migration.GuestDataMigrator
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.country.CountryCode
import com.seldaro.core.error.SeldaroApiException
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.app.StorageCleaner
import com.seldaro.storage.store.UserDefaults

import io.ktor.client.plugins.ClientRequestException

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Handles authentication state, token management, and user state across the app.
 * This is the central hub for all auth logic.
 *
 * Token refresh strategy:
 * - On 401: the transport retry hook refreshes the token; only a definitive
 *   rejection of the refresh clears the session and prompts re-login.
 * - On app launch: refresh if less than 24h of validity remain.
 * - Concurrent refresh protection: Mutex ensures only one refresh runs at a time.
 */
class AuthHandler : DomainHandler<AuthViewModel>() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the handler logs
     * anything uncaught.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e("AuthHandler", "Unhandled coroutine error: ${throwable.message}", throwable)
        }
    )
    /**
     * Resolved at construction, so Koin must already be started when this handler is created.
     */
    val repository: AuthRepository = KoinPlatform.getKoin().get()
    val json: Json = AppJson.json

    // -- Token + secure storage --
    private val secureStore = SecureStore()
    /**
     * Serialises token refresh, profile switch, the logout fallback switch and the clear on a 401
     * without a refresh token.
     */
    private val refreshMutex = Mutex()
    /**
     * Set only inside this class. storeToken, wipeTokenFieldsOnly and the profile switches keep
     * them in step with storage.
     */
    var accessToken: String = ""
        private set
    var refreshToken: String = ""
        private set
    var tokenExpiresAt: String = ""
        private set

    // -- DeviceId --
    var deviceId: String = ""

    // -- Auth-specific session fields --
    var otpId: String = ""
    var dialCode: String = ""
    private var countryCode: CountryCode? = null

    fun getCountryCode(): CountryCode? = countryCode

    fun setCountryCode(value: CountryCode?) {
        countryCode = value
    }

    private var permissionsLoaded: Boolean = false

    private var permissionsFetchFailed: Boolean = false

    private var cachedPermissions: List<String> = emptyList()

    /**
     * Ties cachedPermissions to one user id; a different user bypasses the in-memory cache.
     */
    private var permissionsCacheUserId: String = ""

    var onLogout: (() -> Unit)? = null
    var onLoginSuccess: (() -> Unit)? = null
    var onGuestLogin: ((guestId: String, realUserId: String) -> Unit)? = null

    val authState: StateFlow<AuthState> get() = repository.authStateSeal
    val permissionsFlow: StateFlow<List<String>> get() = repository.permissions
    val sessionState: StateFlow<UserProfile?> get() = repository.sessionState

    /**
     * Secure-storage key for a tenant's tokens: `"<appId>.<base>"`.
     * Requires a non-empty `SeldaroClientConfig.appId`.
     */
    private fun tokenKey(base: String): String = "${requireAppId()}.$base"

    /**
     * Storage key for a tenant's cached credentials JSON: `"<appId>.UserLoginDetails"`.
     * Single shared accessor so [SecureStore] and [UserDefaults.shared] always
     * resolve the same slot.
     *
     * [appId] must be non-empty; a blank tenant id throws [IllegalArgumentException].
     */
    private fun credentialKey(appId: String): String {
        // Throws IllegalArgumentException, unlike requireAppId's IllegalStateException.
        require(appId.isNotEmpty()) {
            "credentialKey requires a non-empty appId since SDK 2.3.0."
        }
        // For example, appId "shop" gives "shop.UserLoginDetails".
        return "$appId.UserLoginDetails"
    }

    /**
     * Re-persist the tenant's credential snapshot with the given session user so
     * a later launch restores the current user rather than a stale one.
     */
    internal fun persistSessionUserSnapshot(user: SeldaroUser) {
        val userJson = json.encodeToString(SeldaroUser.serializer(), user)
        storeCredentialSnapshot(credentialKey(SeldaroClientConfig.appId), userJson)
    }

    /**
     * Store the credential snapshot in secure storage under [key] and drop any
     * plain defaults copy under the same key (best-effort).
     */
    private fun storeCredentialSnapshot(key: String, userJson: String) {
        secureStore.store(key, userJson)
        // Failures here are ignored; the secure copy above is already stored.
        runCatching { UserDefaults.shared().remove(key) }
    }

    /**
     * Permissions cache key, per tenant: `"permissions_<appId>_<userId>"`.
     * Requires a non-empty `SeldaroClientConfig.appId`.
     */
    private fun permissionKey(userId: String): String = "permissions_${requireAppId()}_$userId"

    /**
     * Returns the active appId, throwing [IllegalStateException] when it is empty
     * (the SDK was not initialised with an appId).
     */
    private fun requireAppId(): String {
        val id = SeldaroClientConfig.appId
        check(id.isNotEmpty()) {
            "SeldaroClientConfig.appId is empty — the app must call `SeldaroSDK.init { appId = \"...\" }` " +
                "before any AuthHandler operation. Backward-compat flat-key storage was removed in SDK 2.3.0."
        }
        return id
    }

    /**
     * Loads tokens from storage and registers the token provider, the
     * unauthorized callback and the transport-level refresh hook on
     * [SeldaroClientConfig].
     */
    fun loadToken() {
        // Fails fast before any token key is read.
        requireAppId()
        accessToken = secureStore.retrieve(tokenKey("accessToken")) ?: ""
        refreshToken = secureStore.retrieve(tokenKey("refreshToken")) ?: ""
        tokenExpiresAt = secureStore.retrieve(tokenKey("tokenExpiresAt")) ?: ""
        // The lambdas read the fields on each call, so later storeToken updates are seen without
        // registering again.
        SeldaroClientConfig.tokenProvider = { accessToken }
        SeldaroClientConfig.onUnauthorized = { handleUnauthorized() }
        SeldaroClientConfig.refreshOnUnauthorized = { refreshForRejectedRequest() }
    }

    /**
     * Transport-level refresh hook, called after a request was rejected.
     * Refreshes under [refreshMutex] unless a concurrent refresh already
     * replaced the token, and returns `true` when a new, non-empty token
     * different from the rejected one is available for a retry.
     */
    private suspend fun refreshForRejectedRequest(): Boolean {
        // Captured before taking the lock. Comparing it with accessToken afterwards is what
        // detects a refresh that finished in the meantime.
        val presentedToken = accessToken
        // With no refresh token, a retry is never attempted. handleUnauthorized takes care of
        // clearing the session for that case.
        if (refreshToken.isEmpty()) return false
        refreshMutex.withLock {
            // Server already rejected this token: no expiry gate, only the
            // staleness check inside attemptTokenRefresh.
            attemptTokenRefresh(trigger = RefreshTrigger.ServerRejected, tokenAtCallTime = presentedToken)
        }
        val freshToken = accessToken
        // True only when the token actually changed. If a concurrent refresh replaced it while
        // this call waited for the lock, attemptTokenRefresh returns early on the staleness check
        // and this still reports true, so the request is retried without a second network refresh.
        return freshToken.isNotEmpty() && freshToken != presentedToken
    }

    /**
     * Called when a 401 is received. With a refresh token the transport retry
     * hook handles the refresh; without one the session is cleared and the
     * auth container is shown.
     */
    private fun handleUnauthorized() {
        SeldaroLogger.w("AuthHandler", "Received 401 — attempting token refresh")
        val refresh = refreshToken
        if (refresh.isNotEmpty()) {
            SeldaroLogger.d("AuthHandler", "401 — refresh handled by the transport retry hook")
        } else {
            SeldaroLogger.w("AuthHandler", "No refresh token available — clearing token and prompting re-login")
            // The clear runs later under refreshMutex, but the auth container is shown
            // immediately, before that clear has finished.
            scope.launch {
                refreshMutex.withLock {
                    clearTokenLocked()
                }
            }
            showAuthContainer()
        }
    }

    /**
     * Core token refresh method; callers hold [refreshMutex].
     * On success: stores the new tokens, the user snapshot and updates the profile.
     * On failure: delegates to [handleRefreshFailure].
     *
     * [RefreshTrigger.ServerRejected] means the server has already rejected the
     * current token, so only the staleness check is applied, never the expiry check.
     */
    private suspend fun attemptTokenRefresh(
        trigger: RefreshTrigger = RefreshTrigger.Proactive,
        tokenAtCallTime: String = accessToken
    ) {
        // Another call already refreshed while we waited for the lock
        if (tokenAtCallTime != accessToken) {
            SeldaroLogger.d("AuthHandler", "attemptTokenRefresh: token already replaced by a concurrent refresh")
            return
        }

        // A proactive refresh is skipped once the token is no longer close to expiry.
        if (trigger == RefreshTrigger.Proactive && !isTokenExpiringSoon()) {
            SeldaroLogger.d("AuthHandler", "attemptTokenRefresh: token no longer expiring — skipping redundant refresh")
            return
        }

        // ifEmpty is inline, so this return leaves attemptTokenRefresh, not just the lambda.
        val currentRefreshToken = refreshToken.ifEmpty {
            SeldaroLogger.w("AuthHandler", "attemptTokenRefresh: no refresh token — cannot refresh")
            return
        }

        SeldaroLogger.d("AuthHandler", "Attempting to refresh access token")

        // Two layers of failure. The outer runCatching catches a thrown call, and the inner Result
        // carries a failure reported by refreshTokenAsync. The next line collapses both into a
        // null result.
        val r = runCatching { AuthNetwork.shared().refreshTokenAsync(currentRefreshToken) }
        val result = r.getOrNull()?.getOrNull()
        val payload = result?.payload
        val newAccessToken = result?.token
        // Exact, case-sensitive match. Any other status, or a missing payload or token, goes down
        // the failure path.
        val statusOk = result?.status == "SUCCESS"

        // The session may have been cleared or replaced while the request was in flight.
        if (accessToken != tokenAtCallTime || refreshToken != currentRefreshToken) {
            SeldaroLogger.d("AuthHandler", "attemptTokenRefresh: session changed during refresh — discarding result")
            return
        }

        if (statusOk && payload != null && !newAccessToken.isNullOrEmpty()) {
            SeldaroLogger.d("AuthHandler", "Token refresh successful")
            // Without a rotated refresh token from the server, the current one is kept. A missing
            // expiry becomes "", and isTokenExpiringSoon treats that as never expiring.
            val newRefreshToken = result?.refreshToken ?: currentRefreshToken
            val newExpiresAt = result?.expiresAt ?: ""

            // Update storage
            storeToken(newAccessToken, newRefreshToken, newExpiresAt)

            // Keep the stored credential snapshot in step with the refreshed user.
            persistSessionUserSnapshot(payload)

            // Update auth state so observers see the refreshed user
            repository.emitAuthState(payload)
            repository.emitIsLoggedIn(true)

            // Keep the current profile and session state in sync with the new tokens.
            updateProfileTokens(payload, newAccessToken, newRefreshToken, newExpiresAt)
        } else {
            // Only a definitive rejection clears the session; transient
            // failures keep it.
            handleRefreshFailure(r.getOrNull()?.exceptionOrNull() ?: r.exceptionOrNull(), result, statusOk)
        }
    }

    /**
     * Decide what a failed silent token refresh means.
     *
     * Definitive rejection (clear session, prompt re-login):
     *   - [SeldaroApiException.requiresReauth] or httpStatus 401;
     *   - a [ClientRequestException] with status 401;
     *   - a "token has been revoked" message.
     *
     * Anything else is treated as transient and the session is kept.
     */
    private fun handleRefreshFailure(
        throwable: Throwable?,
        result: AuthResponse?,
        statusOk: Boolean
    ) {
        val fastApiEx = throwable as? SeldaroApiException
        val ktorEx = throwable as? ClientRequestException
        val ktor401 = ktorEx?.response?.status?.value == 401
        // The response body's message wins over the exception message. For example, "Token Has
        // Been Revoked" matches because the check ignores case.
        val failureMessage = result?.message ?: throwable?.message ?: ""
        val revokedInBody = failureMessage.contains("token has been revoked", ignoreCase = true)

        val definitive = fastApiEx?.requiresReauth == true ||
            fastApiEx?.httpStatus == 401 ||
            ktor401 ||
            revokedInBody

        // Used only for logging: the exception message first, then a non-blank body message, then
        // the status when it was not SUCCESS.
        val detail = throwable?.message
            ?: result?.message?.takeIf { it.isNotBlank() }
            ?: if (!statusOk) "status=${result?.status}" else "unknown"

        if (definitive) {
            SeldaroLogger.w(
                "AuthHandler",
                "Token refresh definitively rejected ($detail) — clearing token and prompting re-login"
            )
            // No withLock here: every caller of attemptTokenRefresh already holds refreshMutex,
            // and kotlinx Mutex is not reentrant, so locking again from inside would suspend
            // forever.
            clearTokenLocked()
            showAuthContainer()
        } else {
            // Transient: keep the stored tokens; the next request that
            // 401s goes through this path again.
            SeldaroLogger.w(
                "AuthHandler",
                "Token refresh failed transiently ($detail) — keeping session, will retry on next request"
            )
        }
    }

    /**
     * Store access token, refresh token, and expiry.
     * Also updates in-memory state.
     */
    fun storeToken(accessToken: String, refreshToken: String = "", expiresAt: String = "") {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.tokenExpiresAt = expiresAt

        // Always under the active tenant's scoped key — see [tokenKey].
        secureStore.store(tokenKey("accessToken"), accessToken)
        // An empty refresh token or expiry is not written, so the previously stored value stays in
        // secure storage while memory holds "".
        if (refreshToken.isNotEmpty()) {
            secureStore.store(tokenKey("refreshToken"), refreshToken)
        }
        if (expiresAt.isNotEmpty()) {
            secureStore.store(tokenKey("tokenExpiresAt"), expiresAt)
        }
    }

    /**
     * Publish a logged-in session for the active tenant: tokens, the
     * tenant-scoped credential snapshot and an upserted [UserProfile], then
     * emits the new auth and session state. Broadcasts a tenant switch when the
     * active appId changed.
     */
    fun storeSession(
        user: SeldaroUser,
        accessToken: String,
        refreshToken: String = "",
        expiresAt: String = "",
    ) {
        // Both values are read before anything is emitted, so the comparison below sees the tenant
        // active before this call.
        val tenantAppId = SeldaroClientConfig.appId
        val previousAppId = repository.activeAppId.value
        storeToken(accessToken, refreshToken, expiresAt)
        val userJson = json.encodeToString(SeldaroUser.serializer(), user)
        storeCredentialSnapshot(credentialKey(tenantAppId), userJson)

        // Upsert the profile for this tenant; profiles are cached per tenant appId.
        val profile = UserProfile(tenantAppId, user, accessToken, refreshToken, expiresAt)
        // Upsert: any profile of this tenant is removed and the new one appended at the end.
        val updatedProfiles = repository.profiles.value.filterNot { it.appId == tenantAppId } + profile
        repository.emitAuthState(user)
        repository.emitIsLoggedIn(true)
        repository.emitAuthStateSeal(AuthState.Authenticated(user))
        repository.emitProfiles(updatedProfiles)
        repository.emitActiveAppId(tenantAppId)
        repository.emitSessionState(profile)
        // Only a genuine tenant change is broadcast.
        if (previousAppId != tenantAppId) {
            com.seldaro.core.multitenant.TenantSwitchBroadcast.notify(tenantAppId)
        }
    }

    /**
     * Clear all stored tokens and credentials of the active tenant and reset
     * the in-memory auth state.
     */
    fun clearToken() {
        clearTokenLocked()
    }

    private fun clearTokenLocked() {
        val appId = SeldaroClientConfig.appId
        // Memory is cleared first inside wipeTokenFieldsOnly. With an empty appId, tokenKey throws
        // IllegalStateException there, which its catch logs, so the in-memory tokens are still
        // gone.
        wipeTokenFieldsOnly()
        // Best-effort removal of the tenant's credential snapshot and the flat
        // credential slots.
        try {
            // credentialKey requires a non-empty appId, so this guard keeps the call from
            // throwing.
            if (appId.isNotEmpty()) {
                val scopedKey = credentialKey(appId)
                secureStore.remove(scopedKey)
                UserDefaults.shared().remove(scopedKey)
            }
            UserDefaults.shared().remove("UserLoginDetails")
            UserDefaults.shared().remove("user_credentials")
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine still stops instead of being
            // logged as a storage failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "clearToken: credential storage unavailable — ${e.message}")
        }
        // Drop the active tenant's cached profile.
        if (appId.isNotEmpty()) {
            val remaining = repository.profiles.value.filterNot { it.appId == appId }
            // Emits only when a profile was actually removed.
            if (remaining.size != repository.profiles.value.size) {
                repository.emitProfiles(remaining)
            }
        }
        repository.emitAuthState(SeldaroUser())
        repository.emitIsLoggedIn(false)
        repository.emitAuthStateSeal(AuthState.Unauthenticated)
        // Clear the session state, then reset the tenant context ("" = no active tenant).
        repository.emitSessionState(null)
        repository.emitActiveAppId("")
        // "" means no active tenant.
        com.seldaro.core.multitenant.TenantSwitchBroadcast.notify("")
    }

    /**
     * Removes only the token fields from secure storage and memory;
     * credentials are left in place.
     */
    private fun wipeTokenFieldsOnly() {
        // Memory is cleared before storage so that a storage failure below still leaves no usable
        // token in memory.
        accessToken = ""
        refreshToken = ""
        tokenExpiresAt = ""
        try {
            secureStore.remove(tokenKey("accessToken"))
            secureStore.remove(tokenKey("refreshToken"))
            secureStore.remove(tokenKey("tokenExpiresAt"))
            // Flat-key cleanup.
            UserDefaults.shared().remove("accessToken")
            UserDefaults.shared().remove("refreshToken")
            UserDefaults.shared().remove("tokenExpiresAt")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "wipeTokenFieldsOnly: storage unavailable — ${e.message}")
        }
    }

    /**
     * Switch the active tenant context to a cached profile: swap [accessToken]
     * / [refreshToken] / [tokenExpiresAt] / [SeldaroClientConfig.appId], clear the
     * previous tenant's permissions and emit fresh [sessionState] + [authState].
     *
     * The swap runs under [refreshMutex] so it cannot interleave with an
     * in-flight [attemptTokenRefresh].
     */
    suspend fun switchProfile(targetAppId: String) {
        val profile = repository.profiles.value.firstOrNull { it.appId == targetAppId }
        if (profile == null) {
            SeldaroLogger.w("AuthHandler", "switchProfile: no cached profile for appId '$targetAppId'")
            return
        }
        refreshMutex.withLock {
            val previousAppId = SeldaroClientConfig.appId
            // Read before appId changes. The userId getter can fall back to the credential
            // snapshot of the active appId, so reading it after the switch would name the target
            // tenant's user.
            val previousUserId = this.userId
            SeldaroClientConfig.appId = targetAppId
            accessToken = profile.accessToken
            refreshToken = profile.refreshToken
            tokenExpiresAt = profile.expiresAt
            // Point the transport token provider at the new tenant's token.
            SeldaroClientConfig.tokenProvider = { accessToken }
            // Clear the permissions of the tenant we switched away from.
            clearPermissions(previousAppId, previousUserId)
            repository.emitAuthState(profile.user)
            repository.emitAuthStateSeal(AuthState.Authenticated(profile.user))
            repository.emitActiveAppId(targetAppId)
            repository.emitSessionState(profile)
        }
        // Broadcast outside the mutex.
        com.seldaro.core.multitenant.TenantSwitchBroadcast.notify(targetAppId)
        SeldaroLogger.d(
            "AuthHandler",
            "switchProfile: active context switched to '$targetAppId' (user ${profile.user.id})",
        )
    }

    /**
     * Mirror freshly-stored tokens into the active tenant's [UserProfile] and
     * re-emit its session state. Called from [attemptTokenRefresh].
     */
    private fun updateProfileTokens(
        user: SeldaroUser,
        newAccessToken: String,
        newRefreshToken: String,
        newExpiresAt: String,
    ) {
        val appId = SeldaroClientConfig.appId
        // map keeps the profile order. If no profile has the active appId, the list is unchanged
        // and the session state below becomes null.
        val updated = repository.profiles.value.map {
            if (it.appId == appId) {
                it.copy(
                    user = user,
                    accessToken = newAccessToken,
                    refreshToken = newRefreshToken,
                    expiresAt = newExpiresAt,
                )
            } else it
        }
        repository.emitProfiles(updated)
        repository.emitSessionState(updated.firstOrNull { it.appId == appId })
    }

    fun showAuthContainer() {
        repository.emitIsAuthContainerVisible(true)
    }

    fun hideAuthContainer() {
        repository.emitIsAuthContainerVisible(false)
    }

    /**
     * Returns the in-memory user; when it has no id, restores the user from the
     * active tenant's stored credentials (dropping them if they can't be parsed).
     */
    private fun ensureUser(): SeldaroUser {
        // The in-memory user wins. A stored snapshot is read only when that user has no id.
        val current = repository.authStateValue
        if (current.id.isNotEmpty()) return current
        val appId = SeldaroClientConfig.appId
        // With no appId, credentialKey would throw, so the empty user is returned as is.
        if (appId.isEmpty()) return current
        val saved = readCredentialsJson(appId)
        if (saved.isNotEmpty()) {
            try {
                val user = json.decodeFromString(SeldaroUser.serializer(), saved)
                repository.emitAuthState(user)
                repository.emitIsLoggedIn(true)
                return user
            } catch (e: SerializationException) {
                SeldaroLogger.e("AuthHandler", "ensureUser: failed to parse stored credentials, clearing: ${e.message}", e)
                runCatching {
                    val key = credentialKey(SeldaroClientConfig.appId)
                    secureStore.remove(key)
                    UserDefaults.shared().remove(key)
                    UserDefaults.shared().remove("user_credentials")
                }
                return current
            }
        }
        return current
    }

    // Whether the current session is a guest.
    val isGuest: Boolean get() = repository.authStateSeal.value is AuthState.Guest

    /** Returns the guest user ID if in guest state, otherwise the user snapshot id. */
    val userId: String
        get() {
            val seal = repository.authStateSeal.value
            // In guest state the guest id wins over any stored user.
            if (seal is AuthState.Guest) return seal.guestId
            return ensureUser().id
        }
    val userName: String get() = ensureUser().name
    val mobile: String get() = ensureUser().mobile
    val email: String get() = ensureUser().email ?: ""
    val userMobile: String get() = repository.authStateValue.mobile
    val inputMobile: String get() = repository.mobile.value

    fun isLoggedIn(): Boolean = repository.isLoggedInValue

    /**
     * Migration logic lives in [GuestDataMigrator]; this handler only orchestrates.
     */
    internal val guestDataMigrator: GuestDataMigrator by lazy {
        KoinPlatform.getKoin().get<GuestDataMigrator>()
    }

    fun migrateGuestData(
        guestId: String,
        realUserId: String,
        onComplete: ((Result<Unit>) -> Unit)? = null,
    ) {
        // A registered onGuestLogin replaces the migrator entirely, and onComplete reports success
        // as soon as the callback returns.
        val callback = onGuestLogin
        if (callback != null) {
            callback(guestId, realUserId)
            onComplete?.invoke(Result.success(Unit))
            return
        }
        scope.launch {
            // Runs on Dispatchers.Default, so onComplete is invoked from whatever thread the
            // migrator finishes on.
            runGuestDataMigration(guestId, realUserId, onComplete)
        }
    }

    /**
     * Removes the stored guest id and leaves guest mode if it is active.
     */
    fun clearGuestId() {
        com.seldaro.storage.store.UserDefaults.shared().remove("guest_user_id")
        if (repository.authStateSeal.value is AuthState.Guest) {
            repository.emitIsLoggedIn(false)
            repository.emitAuthStateSeal(AuthState.Unauthenticated)
        }
    }

    fun continueAsGuest() {
        // An existing id is reused, so repeated calls keep the same guest identity. A new one is
        // stored with the "guest_" prefix.
        var guestId = com.seldaro.storage.store.UserDefaults.shared().retrieve("guest_user_id")
        if (guestId.isEmpty()) {
            guestId = "guest_${com.seldaro.core.extension.uniqueId()}"
            com.seldaro.storage.store.UserDefaults.shared().store("guest_user_id", guestId)
        }

        repository.emitAuthStateSeal(AuthState.Guest(guestId))
        // A guest is never reported as logged in.
        repository.emitIsLoggedIn(false)
    }

    /**
     * Log out of the **active tenant only**.
     *
     * - Revokes the active tenant's access token remotely (non-blocking).
     * - Wipes the active tenant's tokens, permissions and credential snapshot.
     * - Drops that tenant's profile from the signed-in list and purges its storage.
     * - If other tenants are still signed in, falls back to the first one.
     * - Otherwise resets to the unauthenticated state and fires [onLogout].
     */
    fun logout() {
        // Both are captured before wipeTokenFieldsOnly clears the token and profiles are
        // re-emitted.
        val appId = SeldaroClientConfig.appId
        val token = accessToken
        if (token.isNotEmpty()) {
            // Fire-and-forget: revocation failures are swallowed and never delay the local logout.
            scope.launch { revokeBearerOnLogout(token) }
        }

        wipeTokenFieldsOnly()
        // Runs before the credential snapshot is removed below, because clearPermissions resolves
        // userId and may need that snapshot to find the user id.
        clearPermissions()
        val remaining = repository.profiles.value.filterNot { it.appId == appId }
        val fallback = remaining.firstOrNull()

        if (appId.isNotEmpty()) {
            secureStore.remove(credentialKey(appId))
            UserDefaults.shared().remove(credentialKey(appId))
        }
        UserDefaults.shared().remove("guest_user_id")

        if (remaining.isEmpty()) {
            // Flat credential slots are dropped only once no tenant remains.
            UserDefaults.shared().remove("UserLoginDetails")
            UserDefaults.shared().remove("user_credentials")
        }

        // A failed purge must not block the logout flow.
        runCatching { StorageCleaner.purgeTenant(appId) }.exceptionOrNull()?.let {
            SeldaroLogger.e("AuthHandler", "logout: tenant purge failed", it)
        }

        repository.emitProfiles(remaining)

        if (fallback == null) {
            repository.emitAuthState(SeldaroUser())
            repository.emitIsLoggedIn(false)
            repository.emitAuthStateSeal(AuthState.Unauthenticated)
            repository.emitActiveAppId("")
            repository.emitSessionState(null)
            com.seldaro.core.multitenant.TenantSwitchBroadcast.notify("")
            // Fired only when no signed-in tenant remains; a fallback switch does not fire it.
            onLogout?.invoke()
        } else {
            // Switch to the surviving tenant under refreshMutex; logout() is not
            // suspending, so this runs in the handler scope.
            scope.launch {
                refreshMutex.withLock {
                    SeldaroClientConfig.appId = fallback.appId
                    accessToken = fallback.accessToken
                    refreshToken = fallback.refreshToken
                    tokenExpiresAt = fallback.expiresAt
                    SeldaroClientConfig.tokenProvider = { accessToken }
                    repository.emitAuthState(fallback.user)
                    repository.emitIsLoggedIn(true)
                    repository.emitAuthStateSeal(AuthState.Authenticated(fallback.user))
                    repository.emitActiveAppId(fallback.appId)
                    repository.emitSessionState(fallback)
                    com.seldaro.core.multitenant.TenantSwitchBroadcast.notify(fallback.appId)
                    SeldaroLogger.d("AuthHandler", "logout: fell back to profile '${fallback.appId}'")
                }
            }
        }
    }

    // Reads a tenant's credentials JSON: secure storage first, then defaults.
    private fun readCredentialsJson(appId: String): String {
        val scoped = credentialKey(appId)
        val fromSecure = secureStore.retrieve(scoped)
        // A null or empty secure value falls back to the defaults copy under the same key.
        if (!fromSecure.isNullOrEmpty()) return fromSecure
        return UserDefaults.shared().retrieve(scoped)
    }

    fun hasPermission(permission: String): Boolean =
        when (permissionState(permission)) {
            Permissions.Granted -> true
            Permissions.Denied -> false
            // Fails closed; callers that need to tell "not loaded yet" apart
            // can use permissionState(permission) directly.
            Permissions.UnknownYet -> false
        }

    fun permissionState(permission: String): Permissions {
        // No resolvable user gives a plain Denied, not UnknownYet.
        val user = getCurrentUserSilently() ?: return Permissions.Denied
        // OWNER and ADMIN roles, matched ignoring case, are granted everything without consulting
        // the cache.
        if (user.roleType.equals("OWNER", ignoreCase = true)
            || user.roleType.equals("ADMIN", ignoreCase = true)
        ) return Permissions.Granted
        // An empty cached list counts as not cached, so a user with no permissions re-reads
        // storage on every check.
        if (permissionsCacheUserId == user.id && cachedPermissions.isNotEmpty()) {
            return resolveFromCache(permission, user)
        }
        // Stored permissions are scoped by (tenant, user).
        val keyToUse = permissionKey(user.id)
        val saved = UserDefaults.shared().retrieve(keyToUse)
        if (saved.isNotEmpty()) {
            try {
                // Expects a JSON array of strings, for example ["orders.read","orders.write"].
                cachedPermissions = json.decodeFromString(ListSerializer(String.serializer()), saved)
                permissionsCacheUserId = user.id
                permissionsLoaded = true
                permissionsFetchFailed = false
                return resolveFromCache(permission, user)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("AuthHandler", "Failed to parse cached permissions: ${e.message}")
            }
        }
        // Every check that misses both caches launches a fetch.
        scope.launch { fetchAndCachePermissions(user.id) }
        // Once permissions have loaded for some user, a miss here is Denied rather than
        // UnknownYet.
        if (!permissionsLoaded) {
            // Not loaded yet: callers should defer rather than deny.
            SeldaroLogger.w(
                "AuthHandler",
                "Permissions not yet loaded for user ${user.id}; '$permission' state=UNKNOWN_YET (fetchFailed=$permissionsFetchFailed).",
            )
            return Permissions.UnknownYet
        }
        return Permissions.Denied
    }

    /**
     * `true` when the most recent permissions fetch failed. Lets callers
     * distinguish "user lacks the permission" from "we couldn't load it".
     * A later successful fetch or local cache hit clears this flag.
     */
    fun permissionsLastFetchFailed(): Boolean = permissionsFetchFailed

    private fun resolveFromCache(permission: String, user: SeldaroUser): Permissions {
        for (p in cachedPermissions) {
            // Permission names are compared ignoring case.
            if (p.equals(permission, ignoreCase = true)) return Permissions.Granted
        }
        SeldaroLogger.w("AuthHandler", "Access Denied: User ${user.id} (${user.roleType}) lacks '$permission'")
        return Permissions.Denied
    }

    fun onPermissionsLoaded(permissions: List<String>) = updatePermissions(permissions)

    /**
     * Update permissions cache and save.
     */
    fun updatePermissions(permissions: List<String>) {
        val user = getCurrentUserSilently()
        cachedPermissions = permissions
        // The cache owner comes from userId, which in guest state is the guest id. The storage key
        // below uses user.id instead.
        permissionsCacheUserId = userId
        permissionsLoaded = true
        permissionsFetchFailed = false

        try {
            val encoded = json.encodeToString(ListSerializer(String.serializer()), permissions)
            // The per-tenant, per-user copy is written only when a user resolves. The flat
            // "user_permissions" copy is always written.
            if (user != null) UserDefaults.shared().store(permissionKey(user.id), encoded)
            UserDefaults.shared().store("user_permissions", encoded)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "Failed to cache permissions: ${e.message}")
        }

        repository.emitPermissions(permissions)
    }

    /**
     * Clear the permissions cache of the active tenant and user so the next
     * check reloads them.
     */
    fun clearPermissions() = clearPermissions(SeldaroClientConfig.appId, userId)

    /**
     * Clears the in-memory permissions, the stored permissions of the given
     * tenant and user, and emits an empty permission list.
     */
    private fun clearPermissions(previousAppId: String, previousUserId: String) {
        cachedPermissions = emptyList()
        permissionsCacheUserId = ""
        permissionsLoaded = false
        permissionsFetchFailed = false
        // The scoped key is removed only when both parts are known; the flat copy is always
        // removed.
        if (previousAppId.isNotEmpty() && previousUserId.isNotEmpty()) {
            UserDefaults.shared().remove("permissions_${previousAppId}_$previousUserId")
        }
        UserDefaults.shared().remove("user_permissions")
        repository.emitPermissions(emptyList())
    }

    /**
     * Fetch and cache permissions from the server. Updates the
     * [permissionsFetchFailed] signal so callers can distinguish a failed
     * fetch from a real "user lacks the permission" path.
     */
    private suspend fun fetchAndCachePermissions(userId: String) {
        try {
            doFetchAndCachePermissions(userId)
            // Reset only when the fetch did not throw.
            permissionsFetchFailed = false
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            permissionsFetchFailed = true
            SeldaroLogger.e(
                "AuthHandler",
                "fetchAndCachePermissions failed for $userId (state=UNKNOWN_YET): ${e.message}",
                e,
            )
        }
    }

    /**
     * Permissions network call; currently only logs.
     */
    private suspend fun doFetchAndCachePermissions(userId: String) {
        SeldaroLogger.d("AuthHandler", "doFetchAndCachePermissions: Override to fetch from server for user $userId")
    }

    /**
     * Refresh access token if expiring or expired. No-op if there is no
     * refresh token or the token is not close to expiry.
     *
     * Expiry is re-checked under [refreshMutex] so a refresh that finished
     * while waiting for the lock is not repeated.
     */
    suspend fun ensureValidToken() {
        if (accessToken.isEmpty() && refreshToken.isEmpty()) return
        if (refreshToken.isEmpty()) return
        // This cheap check runs outside the lock; the same check is repeated inside it.
        if (!isTokenExpiringSoon()) return
        refreshMutex.withLock {
            // Re-check inside the lock: a parallel caller may have just
            // completed a refresh while we waited for the mutex.
            if (isTokenExpiringSoon()) attemptTokenRefresh()
        }
    }

    /**
     * `true` when the current [tokenExpiresAt] is unparseable or falls within
     * the next 5 minutes; `false` when no expiry is stored.
     */
    private fun isTokenExpiringSoon(): Boolean {
        // With no stored expiry, a proactive refresh never happens. A non-numeric expiry counts as
        // expiring. Otherwise the value is read as epoch millis: 4 minutes left gives 240000 <
        // 300000, so it is expiring, and an already expired token gives a negative difference,
        // also expiring.
        if (tokenExpiresAt.isEmpty()) return false
        val expiresMillis = tokenExpiresAt.toLongOrNull()
            ?: return true
        val fiveMinutesMs = 5L * 60 * 1000
        return (expiresMillis - Clock.System.now().toEpochMilliseconds()) < fiveMinutesMs
    }

    /**
     * Check if user is logged in from storage and restore the session,
     * guest or unauthenticated state.
     */
    fun checkIfLoggedIn() {
        // Tokens are restored first so a profile built below carries them. This also registers the
        // transport hooks.
        loadToken() // Restore tokens from secure storage
        val appId = requireAppId()

        val saved = readCredentialsJson(appId)

        if (saved.isNotEmpty()) {
            SeldaroLogger.d("AuthHandler", "checkIfLoggedIn: credentials found (${saved.length} chars)")
            val savedUser = try {
                json.decodeFromString(SeldaroUser.serializer(), saved)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e("AuthHandler", "checkIfLoggedIn: failed to parse stored credentials: ${e.message}", e)
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
                repository.emitSessionState(null)
                return
            }

            // Ensure the active tenant has a cached profile.
            val profiles = repository.profiles.value
            // A cached profile for this tenant wins over one built from the restored tokens.
            val profile = profiles.firstOrNull { it.appId == appId }
                ?: UserProfile(appId, savedUser, accessToken, refreshToken, tokenExpiresAt).also {
                    repository.emitProfiles(profiles + it)
                }
            repository.emitAuthState(savedUser)
            repository.emitIsLoggedIn(true)
            repository.emitAuthStateSeal(AuthState.Authenticated(savedUser))
            repository.emitActiveAppId(appId)
            repository.emitSessionState(profile)

            // The launch refresh uses shouldRefreshToken's 24-hour window, both here and in the
            // re-check under the lock.
            if (shouldRefreshToken()) {
                SeldaroLogger.d("AuthHandler", "Token needs refresh on app launch")
                scope.launch {
                    refreshMutex.withLock {
                        if (shouldRefreshToken()) attemptTokenRefresh(trigger = RefreshTrigger.Launch)
                    }
                    // The device token is pushed once the launch refresh has finished.
                    updateExistingTokenToServer(savedUser.id)
                }
            } else {
                SeldaroLogger.d("AuthHandler", "Token is still valid")
                updateExistingTokenToServer(savedUser.id)
            }
        } else {
            val guestId = UserDefaults.shared().retrieve("guest_user_id")
            if (guestId.isNotEmpty()) {
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Guest(guestId))
            } else {
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
            }
            repository.emitSessionState(null)
        }
    }

    /**
     * Should refresh token on app launch if expiring soon (<24h) or expired.
     */
    private fun shouldRefreshToken(): Boolean {
        // With no access token, any refresh token is reason enough to refresh.
        if (accessToken.isEmpty()) return refreshToken.isNotEmpty()

        if (refreshToken.isEmpty()) return false

        // If no expiry stored yet, don't refresh
        if (tokenExpiresAt.isEmpty()) return false

        return try {
            val expiresMillis = tokenExpiresAt.toLongOrNull()
            if (expiresMillis == null) {
                true
            } else {
                // Integer division truncates toward zero. For example, 23h59m left gives 23 and
                // triggers a refresh, and an expired token gives zero or a negative number, which
                // is also below 24.
                val hoursUntilExpiry = (expiresMillis - Clock.System.now().toEpochMilliseconds()) / 3600000
                SeldaroLogger.d("AuthHandler", "shouldRefreshToken: Token expires in $hoursUntilExpiry hours")
                hoursUntilExpiry < 24
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "shouldRefreshToken: Error parsing expiry: ${e.message}")
            true
        }
    }

    /**
     * Get logged-in user synchronously.
     */
    fun getLoggedInUser(): SeldaroUser? {
        val appId = requireAppId()
        val saved = readCredentialsJson(appId)
        if (saved.isNotEmpty()) {
            // Unlike getCurrentUserSilently, a successful read publishes the user as authenticated
            // and pushes the stored device token.
            return try {
                val user = json.decodeFromString(SeldaroUser.serializer(), saved)
                repository.emitAuthState(user)
                repository.emitIsLoggedIn(true)
                repository.emitAuthStateSeal(AuthState.Authenticated(user))
                val existingProfile = repository.profiles.value.firstOrNull { it.appId == appId }
                repository.emitSessionState(
                    existingProfile ?: UserProfile(appId, user, accessToken, refreshToken, tokenExpiresAt)
                )
                updateExistingTokenToServer(user.id)
                user
            } catch (e: SerializationException) {
                SeldaroLogger.e("AuthHandler", "getLoggedInUser: failed to parse stored credentials: ${e.message}", e)
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
                repository.emitSessionState(null)
                null
            }
        }
        // Reached only when no credentials are stored; every path out of this method emits some
        // state.
        repository.emitAuthState(SeldaroUser())
        repository.emitIsLoggedIn(false)
        repository.emitAuthStateSeal(AuthState.Unauthenticated)
        repository.emitSessionState(null)
        return null
    }

    /** Like [getLoggedInUser] but never mutates state. */
    private fun getCurrentUserSilently(): SeldaroUser? {
        // The in-memory snapshot takes precedence over the stored one.
        val current = repository.authStateValue
        if (current.id.isNotEmpty()) return current
        val appId = SeldaroClientConfig.appId
        if (appId.isEmpty()) return null
        val saved = readCredentialsJson(appId)
        if (saved.isEmpty()) return null
        return try {
            json.decodeFromString(SeldaroUser.serializer(), saved)
        } catch (e: SerializationException) {
            SeldaroLogger.e("AuthHandler", "getCurrentUserSilently: failed to parse stored credentials: ${e.message}", e)
            null
        }
    }

    /**
     * Re-checks the login state and hands the new device token to [DeviceHandler].
     */
    fun updateTokenToServer(token: String) {
        // Throws IllegalStateException through loadToken when appId is empty.
        checkIfLoggedIn()
        DeviceHandler.shared().setCurrentDeviceToken(token)
    }

    /**
     * Hands the stored FCM token to [DeviceHandler] when a user id and a token exist.
     */
    private fun updateExistingTokenToServer(userId: String) {
        val fcmToken = UserDefaults.shared().retrieve("fcm_token")
        if (userId.isNotEmpty() && fcmToken.isNotEmpty()) {
            DeviceHandler.shared().setCurrentDeviceToken(fcmToken)
        }
    }

    companion object {
        fun shared(): AuthHandler = KoinPlatform.getKoin().get()
    }

    /** Result of a permission check; [UnknownYet] means permissions are not loaded yet. */
    sealed class Permissions {
        object Denied : Permissions()
        object Granted : Permissions()
        object UnknownYet : Permissions()
    }

    /**
     * Proactive refreshes are gated on expiry; ServerRejected and Launch ones only on staleness.
     */
    private enum class RefreshTrigger {
        Proactive,
        ServerRejected,
        Launch,
    }
}
