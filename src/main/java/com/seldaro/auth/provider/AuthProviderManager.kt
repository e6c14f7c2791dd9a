package com.seldaro.auth.provider

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthCredentials
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.LinkRequest
import com.seldaro.core.feature.auth.network.UnlinkRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.storage.store.UserDefaults
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.util.concurrent.CancellationException

/**
 * Central registry for authentication providers.
 *
 * Tracks the provider IDs linked to the current account locally and talks to
 * the server's `LINK` / `UNLINK` endpoints when providers are linked or unlinked.
 *
 * ## Adding a new provider
 * 1. Create a class implementing [AuthProviderHandler].
 * 2. Register it with [register].
 */
public object AuthProviderManager {

    private val providers = mutableMapOf<String, AuthProviderHandler>()
    private val json = AppJson.json

    private const val TAG = "AuthProviderManager"
    private const val LINKED_PROVIDERS_KEY = "auth_linked_providers"

    /** Register an authentication provider. */
    public fun register(provider: AuthProviderHandler) {
        // Registering an id that is already present replaces the earlier handler.
        providers[provider.id] = provider
        SeldaroLogger.d(TAG, "Registered provider: ${provider.id} (${provider.displayName})")
    }

    /** Remove a provider from the registry. */
    public fun unregister(providerId: String) {
        providers.remove(providerId)
    }

    /** Returns all registered providers. */
    public fun registeredProviders(): List<AuthProviderHandler> = providers.values.toList()

    /** Returns the registered providers that are available on this platform. */
    public fun availableProviders(): List<AuthProviderHandler> =
        providers.values.filter { it.isAvailable() }

    // -----------------------------------------------------------------------
    // Sign-in via provider
    // -----------------------------------------------------------------------

    /**
     * Sign in using the specified provider and persist the returned tokens on success.
     *
     * @param providerId The provider type identifier (e.g. "email", "phone_otp").
     * @param params Provider-specific parameters (e.g. "email", "password", "mobile", "dialCode").
     */
    public suspend fun signIn(
        providerId: String,
        params: Map<String, String> = emptyMap()
    ): Result<AuthResult> {
        val handler = providers[providerId]
            ?: return Result.failure(
                IllegalArgumentException("Unknown provider: $providerId")
            )
        if (!handler.isAvailable()) {
            return Result.failure(
                UnsupportedOperationException("Provider $providerId is not available on this platform")
            )
        }

        val result = handler.signIn(params)
        if (result.isSuccess) {
            persistTokens(result.getOrThrow())
        }
        return result
    }

    // -----------------------------------------------------------------------
    // Link additional provider
    // -----------------------------------------------------------------------

    /**
     * Link an additional authentication provider to the **currently signed-in** account.
     *
     * Flow:
     * 1. Call the provider's `signIn(params)` to verify the new credential.
     * 2. POST to the server's `link` endpoint to associate the new provider.
     * 3. Store the new provider association locally.
     *
     * Returns the provider's [AuthResult] with the updated linked providers list.
     */
    public suspend fun link(
        providerId: String,
        params: Map<String, String> = emptyMap()
    ): Result<AuthResult> {
        val handler = providers[providerId]
            ?: return Result.failure(IllegalArgumentException("Unknown provider: $providerId"))
        if (!handler.isAvailable()) {
            return Result.failure(
                UnsupportedOperationException("Provider $providerId is not available on this platform")
            )
        }

        // The signed-in check runs before the new provider's signIn, so no credential is verified
        // when there is no account to link it to.
        val userId = AuthHandler.shared().userId
        if (userId.isEmpty()) {
            return Result.failure(IllegalStateException("No user is currently signed in"))
        }

        // Verify the new provider's credential first
        val linkResult = handler.signIn(params)
        // This verifies the new credential only. It calls the handler directly rather than signIn,
        // so persistTokens is skipped and the current session's tokens stay in place.
        if (linkResult.isFailure) return linkResult

        try {
            // POST to server to link this provider to the current account
            val linkUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LINK")
            // Ids other than google, github, facebook and phone_otp are sent as Email credentials
            // built from "email" and "password".
            val request = LinkRequest(
                userId = userId,
                credentials = providerToCredentials(providerId, params)
            )

            val response = seldaroClient.post(linkUrl) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isNotBlank()) {
                // A body that fails to decode throws here and is returned as a failure by the
                // catch below.
                val linkResponse = json.decodeFromString<AuthResponse>(body)
                // Success needs both a "SUCCESS" status and a non-null payload. A "SUCCESS" with a
                // null payload falls through to the failure below. The outcome comes from the body
                // alone; the HTTP status is not inspected.
                if (linkResponse.status == "SUCCESS" && linkResponse.payload != null) {
                    // Add this provider to the locally tracked linked providers list
                    addLinkedProvider(providerId)
                    // linkedProviders is re-read after addLinkedProvider so the result includes
                    // the newly linked id. If persisting failed, it still reflects the stored list
                    // without it.
                    return Result.success(
                        linkResult.getOrThrow().copy(
                            linkedProviders = linkedProviders()
                        )
                    )
                }
                return Result.failure(Exception("Link failed: ${linkResponse.message}"))
            }

            // A blank body is treated as a failure, whatever the response status.
            return Result.failure(Exception("Empty response from LINK endpoint"))
        } catch (e: Exception) {
            // Coroutine cancellation must keep propagating instead of being turned into a
            // Result.failure. On the JVM, kotlinx.coroutines' CancellationException is this same
            // java.util.concurrent type.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "link($providerId) failed: ${e.message}", e)
            return Result.failure(e)
        }
    }

    /**
     * Unlink a provider from the current account.
     *
     * Fails without contacting the server when one provider or none is linked locally.
     * Otherwise sends the provider to the server's `unlink` endpoint and, on success,
     * removes it from the locally tracked linked providers.
     */
    public suspend fun unlink(providerId: String): Result<Unit> {
        val userId = AuthHandler.shared().userId
        if (userId.isEmpty()) {
            return Result.failure(IllegalStateException("No user is currently signed in"))
        }

        val linked = linkedProviders()
        // The guard counts only the locally stored list. If that list is empty or unreadable,
        // unlink is refused even when the server holds several providers. providerId need not be
        // in the list.
        if (linked.size <= 1) {
            return Result.failure(
                IllegalStateException("Cannot unlink the only remaining provider. Link another provider first.")
            )
        }

        try {
            // Unlike link, unlink does not require providerId to be registered or available.
            val unlinkUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UNLINK")
            val request = UnlinkRequest(userId = userId, provider = providerId)

            val response = seldaroClient.post(unlinkUrl) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val body = response.bodyAsText()
            if (body.isNotBlank()) {
                val unlinkResponse = json.decodeFromString<UnlinkResponse>(body)
                if (unlinkResponse.status == "SUCCESS") {
                    removeLinkedProvider(providerId)
                    return Result.success(Unit)
                }
                return Result.failure(Exception("Unlink failed: ${unlinkResponse.message}"))
            }

            return Result.failure(Exception("Empty response from UNLINK endpoint"))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "unlink($providerId) failed: ${e.message}", e)
            return Result.failure(e)
        }
    }

    // -----------------------------------------------------------------------
    // Auto / Manual linking helpers
    // -----------------------------------------------------------------------

    /**
     * Links [targetProviderId] to the current account, passing [email] along
     * with the given params.
     */
    public suspend fun autoLinkByEmail(
        email: String,
        currentProviderId: String,
        targetProviderId: String,
        params: Map<String, String> = emptyMap()
    ): Result<AuthResult> {
        // Fire the link flow for the target provider with the detected email
        SeldaroLogger.d(TAG, "autoLinkByEmail: linking $targetProviderId to $currentProviderId for email=$email")
        // The right-hand map wins on duplicate keys. With params {"email" to "a"} and email "b",
        // link receives "b".
        val enrichedParams = params + mapOf("email" to email)
        return link(targetProviderId, enrichedParams)
    }

    /**
     * Links [providerId] to the current account with the given params.
     */
    public suspend fun manualLink(
        providerId: String,
        params: Map<String, String> = emptyMap()
    ): Result<AuthResult> = link(providerId, params)

    /**
     * Returns all provider IDs linked to the current account.
     */
    public fun linkedProviders(): List<String> {
        val raw = try {
            UserDefaults.shared().retrieve(LINKED_PROVIDERS_KEY)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ""
        }
        // Both a missing value and an undecodable one give an empty list. The next
        // addLinkedProvider then overwrites the stored value with a one-item list.
        if (raw.isEmpty()) return emptyList()
        return try {
            json.decodeFromString<List<String>>(raw)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            emptyList()
        }
    }

    private fun addLinkedProvider(providerId: String) {
        val current = linkedProviders().toMutableList()
        // Duplicates are never added, and insertion order is kept. This is why the single remove
        // below clears the id completely.
        if (providerId !in current) {
            current.add(providerId)
            try {
                // A storage failure is only logged. The caller's link or sign-in result is
                // unaffected even though the id was not recorded locally.
                UserDefaults.shared().store(LINKED_PROVIDERS_KEY, json.encodeToString(current))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to persist linked providers: ${e.message}")
            }
        }
    }

    private fun removeLinkedProvider(providerId: String) {
        val current = linkedProviders().toMutableList()
        current.remove(providerId)
        try {
            UserDefaults.shared().store(LINKED_PROVIDERS_KEY, json.encodeToString(current))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Failed to persist linked providers: ${e.message}")
        }
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private fun persistTokens(authResult: AuthResult) {
        // Only a signupToken and no access token means there are no real tokens yet. Don't store.
        if (authResult.accessToken.isEmpty() && !authResult.signupToken.isNullOrEmpty()) {
            // Returning here also skips addLinkedProvider, so a signup-only result records no
            // linked provider.
            return
        }
        val user = authResult.user
        // storeSession needs both a user and a non-empty access token. In every other case the
        // tokens are stored without a user.
        if (user != null && authResult.accessToken.isNotEmpty()) {
            AuthHandler.shared().storeSession(
                user = user,
                accessToken = authResult.accessToken,
                refreshToken = authResult.refreshToken,
                expiresAt = authResult.expiresAt.toString()
            )
        } else {
            AuthHandler.shared().storeToken(
                accessToken = authResult.accessToken,
                refreshToken = authResult.refreshToken,
                expiresAt = authResult.expiresAt.toString()
            )
        }

        // Track this provider as linked
        addLinkedProvider(authResult.provider)
    }

    /**
     * Convert a provider ID and params map into [AuthCredentials] for the server.
     * Missing params become empty strings.
     */
    private fun providerToCredentials(
        providerId: String,
        params: Map<String, String>
    ): AuthCredentials = when (providerId) {
        "google" -> AuthCredentials.Google(
            token = params["idToken"] ?: ""
        )
        "github" -> AuthCredentials.GitHub(
            accessToken = params["accessToken"] ?: ""
        )
        "facebook" -> AuthCredentials.Facebook(
            accessToken = params["accessToken"] ?: ""
        )
        "phone_otp" -> AuthCredentials.Mobile(
            mobile = params["mobile"] ?: "",
            dialCode = params["dialCode"] ?: ""
        )
        else -> {
            // Email and any other provider: pass params as Email fields
            AuthCredentials.Email(
                email = params["email"] ?: "",
                password = params["password"] ?: ""
            )
        }
    }
}
