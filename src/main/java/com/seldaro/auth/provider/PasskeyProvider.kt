/*
 * Sends passkey (WebAuthn) credential data to the backend as JSON POST requests and turns the
 * server's auth response into an AuthResult. signIn and signUp first check the params map for
 * required keys and return a failure before any network call if one is missing; signUp then hands
 * the built request to registerPasskey. getChallenge picks a route from ChallengeType and decodes
 * the challenge body. Every route is resolved through SeldaroConfig and sent with the shared
 * seldaroClient. Errors come back as Result.failure rather than being thrown, except coroutine
 * cancellation, which is rethrown.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Handler for passkey/WebAuthn authentication.
 *
 * Supports both registration (signUp) and authentication (signIn) flows.
 * Can also fetch a passkey challenge from the server.
 */
class PasskeyProvider : AuthProviderHandler {

    /**
     * The same PROVIDER_ID value is also written into each AuthResult's provider and
     * linkedProviders fields.
     */
    override val id: String = PROVIDER_ID
    override val displayName: String = "Passkey"

    /**
     * The shared decoder from AppJson; its settings control how AuthResponse and
     * PasskeyChallengeResponse bodies are parsed.
     */
    private val json: Json = AppJson.json

    /**
     * Required keys are checked in order and only the first missing one is reported; a map lacking
     * both authenticatorData and signature fails naming authenticatorData.
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        val credentialId = params["credentialId"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: credentialId"))
        val authenticatorData = params["authenticatorData"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: authenticatorData"))
        val clientDataJSON = params["clientDataJSON"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: clientDataJSON"))
        val signature = params["signature"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: signature"))

        // URL lookup, the POST and decoding all sit inside the try, so a malformed body or a
        // network error becomes a Result.failure.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(PASSKEY_AUTHENTICATE_ROUTE)
            val request = PasskeyAuthenticateRequest(
                credentialId = credentialId,
                authenticatorData = authenticatorData,
                clientDataJSON = clientDataJSON,
                signature = signature
            )

            val httpResponse = seldaroClient.post {
                url(url)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val responseBody = httpResponse.bodyAsText()

            // A blank body is rejected before decoding, so the decoder is never given an empty
            // string.
            if (responseBody.isBlank()) {
                return Result.failure(Exception("Empty response from passkey authenticate"))
            }

            val authResponse = json.decodeFromString<AuthResponse>(responseBody)
            val user = authResponse.payload

            // Success needs both an exact, case-sensitive "SUCCESS" status and a non-null payload;
            // a "SUCCESS" status with a null payload still takes the failure branch with the
            // server's message.
            if (authResponse.status == "SUCCESS" && user != null) {
                // Missing tokens become empty strings. expiresAt is parsed from text, so "3600"
                // gives 3600L, while a non-numeric or absent value gives 0L. isNewUser is false on
                // this path.
                Result.success(
                    AuthResult(
                        userId = user.id,
                        accessToken = authResponse.token ?: "",
                        refreshToken = authResponse.refreshToken ?: "",
                        expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                        provider = PROVIDER_ID,
                        isNewUser = false,
                        linkedProviders = listOf(PROVIDER_ID),
                        user = user
                    )
                )
            } else {
                Result.failure(Exception("Passkey authentication failed: ${authResponse.message}"))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // reported as an ordinary failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * name, email and attestationObject are optional and default to empty strings; credentialId,
     * publicKey, authenticatorData and clientDataJSON are required in that order.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        val name = params["name"] ?: ""
        val email = params["email"] ?: ""
        val credentialId = params["credentialId"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: credentialId"))
        val publicKey = params["publicKey"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: publicKey"))
        val authenticatorData = params["authenticatorData"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: authenticatorData"))
        val clientDataJSON = params["clientDataJSON"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: clientDataJSON"))
        val attestationObject = params["attestationObject"] ?: ""

        return try {
            val request = PasskeyRegisterRequest(
                name = name,
                email = email,
                credentialId = credentialId,
                publicKey = publicKey,
                authenticatorData = authenticatorData,
                clientDataJSON = clientDataJSON,
                attestationObject = attestationObject
            )

            // registerPasskey has no try block of its own, so its network and decoding exceptions
            // are caught by the handler below.
            registerPasskey(request)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "signUp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Returns true unconditionally, with no device or platform check.
     */
    override fun isAvailable(): Boolean = true

    /**
     * Fetch a passkey challenge from the server.
     *
     * @param type [ChallengeType.REGISTER] or [ChallengeType.AUTHENTICATE]
     * @param userId Optional user ID to associate the challenge with.
     * @return [Result] containing the challenge response or an error.
     */
    suspend fun getChallenge(
        type: ChallengeType,
        userId: String = ""
    ): Result<PasskeyChallengeResponse> {
        return try {
            // The when covers both enum constants with no else branch, so adding a constant
            // requires adding its route here.
            val route = when (type) {
                ChallengeType.REGISTER -> PASSKEY_CHALLENGE_REGISTER_ROUTE
                ChallengeType.AUTHENTICATE -> PASSKEY_CHALLENGE_AUTHENTICATE_ROUTE
            }
            val url = SeldaroConfig.shared().getRestApiEndPointFor(route)
            // type.name sends the enum constant's name, "REGISTER" or "AUTHENTICATE". userId
            // defaults to an empty string when the caller omits it.
            val request = PasskeyChallengeRequest(userId = userId, type = type.name)

            val httpResponse = seldaroClient.post {
                url(url)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()

            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from passkey challenge"))
            }

            // The challenge body is decoded and returned directly, with no status check like the
            // one applied to AuthResponse.
            Result.success(json.decodeFromString<PasskeyChallengeResponse>(body))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "getChallenge failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Shares signIn's response handling (blank check, SUCCESS plus non-null payload, the same
     * token defaults) but sets isNewUser to true. It throws on network or decode errors, so
     * callers must wrap it in a try.
     */
    private suspend fun registerPasskey(request: PasskeyRegisterRequest): Result<AuthResult> {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PASSKEY_REGISTER_ROUTE)

        val httpResponse = seldaroClient.post {
            url(url)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val responseBody = httpResponse.bodyAsText()

        if (responseBody.isBlank()) {
            return Result.failure(Exception("Empty response from passkey register"))
        }

        val authResponse = json.decodeFromString<AuthResponse>(responseBody)
        val user = authResponse.payload

        return if (authResponse.status == "SUCCESS" && user != null) {
            Result.success(
                AuthResult(
                    userId = user.id,
                    accessToken = authResponse.token ?: "",
                    refreshToken = authResponse.refreshToken ?: "",
                    expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                    provider = PROVIDER_ID,
                    isNewUser = true,
                    linkedProviders = listOf(PROVIDER_ID),
                    user = user
                )
            )
        } else {
            Result.failure(Exception("Passkey registration failed: ${authResponse.message}"))
        }
    }

    /**
     * Type of passkey challenge to request from the server.
     */
    enum class ChallengeType {
        /**
         * These constant names are sent in the challenge request body, so renaming one changes the
         * value the server receives.
         */
        REGISTER,
        AUTHENTICATE
    }

    /**
     * All routes are relative paths that SeldaroConfig turns into full endpoints.
     */
    companion object {
        /**
         * Log tag passed to SeldaroLogger in each error handler.
         */
        private const val TAG = "PasskeyProvider"
        const val PROVIDER_ID = "passkey"
        /**
         * Each route has no leading slash and is combined with the base endpoint by
         * getRestApiEndPointFor.
         */
        private const val PASSKEY_REGISTER_ROUTE = "api/v1/auth/passkey/register"
        private const val PASSKEY_AUTHENTICATE_ROUTE = "api/v1/auth/passkey/authenticate"
        private const val PASSKEY_CHALLENGE_REGISTER_ROUTE = "api/v1/auth/passkey/challenge/register"
        private const val PASSKEY_CHALLENGE_AUTHENTICATE_ROUTE = "api/v1/auth/passkey/challenge/authenticate"
    }
}
