package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig

import io.ktor.client.request.setBody

import kotlin.Result

/**
 * Facebook social login provider.
 *
 * Exchanges a Facebook access token for a session at the backend.
 *
 * ## Usage
 * ```kotlin
 * val result = authService.loginWithProvider(
 *     providerId = FacebookProvider.PROVIDER_ID,
 *     params = mapOf("accessToken" to fbToken),
 * )
 * ```
 */
public class FacebookProvider : AuthProviderHandler {

    override val id: String = PROVIDER_ID
    override val displayName: String = "Facebook"

    /**
     * Always reported available, since this class makes no platform or SDK check.
     */
    override fun isAvailable(): Boolean = true

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // A missing token fails before any network call, but an empty string still passes through.
        val accessToken = params["accessToken"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: accessToken")
        )
        // The route is resolved against the configured REST endpoint on every call.
        val url   = SeldaroConfig.shared().getRestApiEndPointFor(FACEBOOK_ROUTE)
        val body  = FacebookAuthRequest(accessToken = accessToken)
        return exchangeCredentialForSession(TAG, url, PROVIDER_ID, "Facebook auth") {
            setBody(body)
        }
    }

    // Sign-up uses the same token exchange as sign-in.
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    public companion object {
        public const val PROVIDER_ID: String = "facebook"
        private const val TAG = "FacebookProvider"
        private const val FACEBOOK_ROUTE = "api/v1/auth/facebook"
    }
}
