package com.seldaro.ai.di

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import io.ktor.client.plugins.observer.ResponseObserverConfig
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Url
import com.seldaro.core.constant.SeldaroConfig

/**
 * Response observer: when an API request returns 401 for an authenticated user and no refresh
 * token remains, logs out and clears the stored credentials. With a refresh token present, the
 * refresh is left to the auth SDK.
 */
internal class AuthExpiryObserver(
    private val config: ResponseObserverConfig,
    private val credentialStorage: CredentialStorage,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        // The cheap status and host checks run first, so other responses never touch the auth SDK.
        if (response.status.value != 401) return
        val host = response.call.request.url.host
        if (host != Url(SeldaroConfig.shared().activeServerAddress).host) return
        // If shared() throws, this is treated as having no handler, and the response is ignored.
        val authHandler = try {
            AuthHandler.shared()
        } catch (_: Throwable) {
            null
        } ?: return
        if (authHandler.authState.value !is AuthState.Authenticated) return
        val hasRefresh = authHandler.refreshToken.isNotEmpty()
        if (hasRefresh) {
            Logger.d("AppHttp", "401 from the API server — deferring to SDK token refresh (refresh token present)")
            return
        }
        Logger.w("AppHttp", "401 from the API server and no refresh token — signing out to re-auth")
        // A failing logout is swallowed so the stored credentials below are still deleted.
        runCatching { authHandler.logout() }
        credentialStorage.delete("access_token")
        credentialStorage.delete("refresh_token")
        credentialStorage.delete("user_id")
        credentialStorage.delete("user_json")
    }
}
