package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Auth provider for passwordless email magic-link authentication.
 *
 * Two-step flow:
 *  1. [sendMagicLink] — asks the backend to send a magic link to the user's email.
 *  2. [signIn] — verifies the email and token and returns an [AuthResult] on success.
 *
 * ### Required params
 * - [signIn]: `"email"` (String), `"token"` (String)
 * - [signUp]: delegates to [signIn] (same flow)
 *
 * ### Calling [sendMagicLink] first
 * Call [sendMagicLink] with the user's email to trigger the backend to send it,
 * then call [signIn] with the received token.
 */
class EmailMagicLinkProvider : AuthProviderHandler {

    companion object {
        const val PROVIDER_ID = "email_magic_link"
        private const val TAG = "EmailMagicLinkProvider"
        private const val SEND_MAGIC_LINK_ROUTE = "api/v1/auth/magic-link/send"
        private const val VERIFY_MAGIC_LINK_ROUTE = "api/v1/auth/magic-link/verify"
    }

    /**
     * The same PROVIDER_ID is written into AuthResult.provider and linkedProviders.
     */
    override val id: String = PROVIDER_ID
    override val displayName: String = "Email Link"

    private val json: Json = AppJson.json

    // -------------------------------------------------------------------------
    // AuthProviderHandler
    // -------------------------------------------------------------------------

    /**
     * Verifies the token sent to the user's email and signs them in.
     *
     * Params:
     *  - `"email"` (String)
     *  - `"token"` (String) — the token the user received
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Only absent keys are rejected before any request. Empty strings are still sent.
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val token = params["token"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: token"))
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(VERIFY_MAGIC_LINK_ROUTE)
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(VerifyMagicLinkRequest(email = email, token = token))
            }
            val text = httpResponse.bodyAsText()
            // The HTTP status code is never checked. Any non-blank body is decoded and judged by
            // its status field. A blank body fails here so it is not left to the decoder.
            if (text.isBlank()) {
                return Result.failure(Exception("Empty response from magic link verify"))
            }
            val authResponse = json.decodeFromString<AuthResponse>(text)
            val payload = authResponse.payload
            // Success needs both status "SUCCESS" and a non-null payload. Anything else fails with
            // the server's message, which reads "null" if absent.
            if (authResponse.status == "SUCCESS" && payload != null) {
                // A missing token or refresh token becomes "", and a missing or non-numeric
                // expiresAt becomes 0L. isNewUser is always false, even when signUp routes here.
                Result.success(
                    AuthResult(
                        userId = payload.id,
                        accessToken = authResponse.token ?: "",
                        refreshToken = authResponse.refreshToken ?: "",
                        expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                        provider = PROVIDER_ID,
                        isNewUser = false,
                        linkedProviders = listOf(PROVIDER_ID),
                        user = payload
                    )
                )
            } else {
                Result.failure(Exception("Magic link verification failed: ${authResponse.message}"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; otherwise the catch below would
            // turn it into a Result.failure.
            throw e
        } catch (e: Exception) {
            // Network, decode and serialization errors all land here, are logged, and come back as
            // failure.
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * For magic links, sign-up and sign-in are the same flow.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    // -------------------------------------------------------------------------
    // Public additional API
    // -------------------------------------------------------------------------

    /**
     * Asks the backend to send a magic link to [email].
     *
     * Then call [signIn] with `"email"` and `"token"` (the received token)
     * to complete authentication.
     *
     * @return [Result] of the decoded [SendMagicLinkResponse].
     */
    internal suspend fun sendMagicLink(email: String): Result<SendMagicLinkResponse> {
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(SEND_MAGIC_LINK_ROUTE)
            val httpResponse: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(SendMagicLinkRequest(email = email))
            }
            val text = httpResponse.bodyAsText()
            if (text.isBlank()) {
                return Result.failure(Exception("Empty response from send magic link"))
            }
            // Decoding success alone yields success; the response's own fields are not inspected
            // here.
            val response = json.decodeFromString<SendMagicLinkResponse>(text)
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "sendMagicLink failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * This provider is always available.
     */
    override fun isAvailable(): Boolean = true
}
