package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.LoginRequest
import io.ktor.client.request.setBody

/**
 * Handles classic email/password authentication.
 *
 * The caller supplies [params] containing:
 *
 *   - `"email"` → the user's email
 *   - `"password"` → the user's password
 *   - `"name"` → the user's display name (sign-up only)
 *
 * A missing param yields a failed [Result] carrying an [IllegalArgumentException];
 * otherwise the credentials are exchanged for a session through the REST API.
 *
 * @see LoginRequest
 * @see EmailSignUpRequest
 */
class EmailPasswordProvider : AuthProviderHandler {

    companion object {
        private const val TAG = "EmailPasswordProvider"

        /** Canonical provider ID of this handler. */
        const val PROVIDER_ID = "email_password"
    }

    override val id: String = PROVIDER_ID

    override val displayName: String = "Email"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Params are checked in order; the first absent key fails before any request is made. Only
        // a missing key fails, so an empty string is sent as given.
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val password = params["password"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: password"))

        val request = LoginRequest(email, password)
        // The endpoint is resolved from the shared config on every call, not stored in this
        // handler.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LOGIN_EMAIL")

        return exchangeCredentialForSession(TAG, endPoint, PROVIDER_ID, "Email login") {
            setBody(request)
        }
    }

    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val password = params["password"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: password"))
        // Name is required only for sign-up; signIn never reads it.
        val name = params["name"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: name"))

        val reqBody = EmailSignUpRequest(email = email, password = password, name = name)
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REGISTER")

        return exchangeCredentialForSession(TAG, endPoint, PROVIDER_ID, "Email registration", true) {
            setBody(reqBody)
        }
    }

    /**
     * Always reports available, with no configuration check.
     */
    override fun isAvailable(): Boolean = true
}
