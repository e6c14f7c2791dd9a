/*
 * Builds an Apple sign-in request from the parameter map supplied by the host app and passes it to
 * exchangeCredentialForSession, which calls the Apple auth route resolved through the shared
 * SeldaroConfig. The identityToken and nonce parameters are required, and if either is absent a
 * failed Result is returned before any request is made. Sign-up follows the same path.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * KMP Apple sign-in bridge.
 *
 * The host app owns Apple authorization UI, nonce generation, ASAuthorization setup,
 * and passes the resulting Apple identity token, nonce and optional authorization code,
 * name and email to the SDK.
 */
class AppleProvider : AuthProviderHandler {

    override val id = "apple"
    override val displayName = "Apple"
    override fun isAvailable(): Boolean = true

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Each `?: return` leaves signIn at once with a failure. Optional keys that are absent
        // become empty strings, never null.
        val request = AppleAuthRequest(
            idToken = params["identityToken"]
                ?: return Result.failure(IllegalArgumentException("Missing required param: identityToken")),
            nonce = params["nonce"]
                ?: return Result.failure(
                    IllegalArgumentException(
                        "Missing required param: nonce. Generate one with generateSignInNonce() " +
                            "and pass its SHA-256 hash to Apple Sign-In before requesting the identityToken."
                    )
                ),
            authorizationCode = params["authorizationCode"] ?: "",
            name = params["name"] ?: "",
            email = params["email"] ?: ""
        )
        return exchangeCredentialForSession(
            tag = TAG,
            apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(APPLE_ROUTE),
            providerId = PROVIDER_ID,
            failureLabel = "Apple auth"
        ) {
            // The builder block attaches the prepared request as the call body.
            setBody(request)
        }
    }

    /**
     * Sign-up is identical to sign-in, so both accept the same parameter keys.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    companion object {
        private const val TAG = "AppleProvider"
        const val PROVIDER_ID = "apple"
        private const val APPLE_ROUTE = "api/v1/auth/apple"
    }
}
