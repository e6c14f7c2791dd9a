package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * Google Sign-In provider for the Seldaro Auth SDK.
 *
 * Sends the Google `idToken` together with the nonce as a [GoogleAuthRequest] body and
 * exchanges them for a Seldaro session.
 *
 * **Nonce is required** — generate with [com.seldaro.auth.provider.generateSignInNonce] (in
 * `NonceUtil.kt`), SHA-256 hash it with [com.seldaro.auth.provider.sha256Hex], and pass that
 * hash when requesting the Google `idToken`. The raw nonce is what goes into the params.
 *
 *   val nonce = generateSignInNonce()
 *   val hashedNonce = sha256Hex(nonce)
 *   val idToken    = /* Google Sign-In with hashedNonce */
 *   val result = authManager.signInWithProvider(
 *     "google", mapOf("idToken" to idToken, "nonce" to nonce)
 *   )
 */
class GoogleProvider : AuthProviderHandler {
    override val id = PROVIDER_ID
    override val displayName = "Google"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Params are checked in order: with both keys absent, the failure names only idToken.
        // Empty strings pass both checks and are sent.
        val idToken = params["idToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: idToken"))
        // A missing nonce fails locally, before any request; the error text tells the caller how
        // to produce one.
        val nonce = params["nonce"]
            ?: return Result.failure(
                IllegalArgumentException(
                    "Missing required param: nonce. Generate one with generateSignInNonce() " +
                        "and pass its SHA-256 hash to Google Sign-In before requesting the idToken."
                )
            )

        val request = GoogleAuthRequest(idToken, nonce)
        val url = SeldaroConfig.shared().getRestApiEndPointFor(GOOGLE_ROUTE)
        return exchangeCredentialForSession(TAG, url, PROVIDER_ID, "Google auth") {
            setBody(request)
        }
    }

    /**
     * Sign-up reuses sign-in, so both send the same idToken and nonce body to the same route.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    override fun isAvailable(): Boolean = true

    companion object {
        const val PROVIDER_ID = "google"
        private const val GOOGLE_ROUTE = "api/v1/auth/google"
        private const val TAG = "GoogleProvider"
    }
}
