package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * GitHub OAuth provider for the Seldaro Auth SDK.
 *
 * Unlike [GoogleProvider], this takes a bare `accessToken` and no nonce. The token is sent
 * as a [GitHubAuthRequest] body and exchanged for a Seldaro session.
 *
 *   val result = authManager.signInWithProvider("github", mapOf("accessToken" to githubToken))
 */
class GitHubProvider : AuthProviderHandler {
    override val id = PROVIDER_ID
    override val displayName = "GitHub"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Only an absent key fails here, before any network call; an empty accessToken passes and
        // is sent as is.
        val accessToken = params["accessToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: accessToken"))

        val request = GitHubAuthRequest(accessToken)
        val url = SeldaroConfig.shared().getRestApiEndPointFor(GITHUB_ROUTE)
        return exchangeCredentialForSession(TAG, url, PROVIDER_ID, "GitHub auth") {
            setBody(request)
        }
    }

    /**
     * Sign-up sends the same token to the same route as sign-in; GitHub has no separate
     * registration request.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    override fun isAvailable(): Boolean = true

    companion object {
        const val PROVIDER_ID = "github"
        private const val GITHUB_ROUTE = "api/v1/auth/github"
        private const val TAG = "GitHubProvider"
    }
}
