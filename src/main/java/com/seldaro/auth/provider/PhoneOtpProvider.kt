/*
 * Signs users in and up with a phone number and a one-time password, sending JSON POSTs through a
 * Ktor HttpClient. sendOtp asks the server to send a code; signIn then verifies the otpId and otp
 * from its params map. After verification, signIn takes one of three paths: it returns a signup
 * token for a new user, reuses a session already present in the verify response, or falls back to
 * the authenticate endpoint. signUp registers a new user and sends that signup token as a Bearer
 * header. Every endpoint URL comes from SeldaroConfig, every body is decoded with AppJson, and
 * errors become Result.failure, except coroutine cancellation, which is rethrown.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PhoneOtpProvider(
    private val client: HttpClient
) : AuthProviderHandler {

    override val id: String = PROVIDER_ID
    override val displayName: String = "Phone OTP"
    override fun isAvailable(): Boolean = true

    private val json = AppJson.json

    /**
     * The no-arg constructor uses the shared seldaroClient. Tests can pass their own HttpClient
     * instead.
     */
    constructor() : this(client = seldaroClient)

    /**
     * Needs mobile, dialCode, otpId and otp in params, and a missing key fails before any network
     * call. The optional name is used only by the authenticate fallback. A successful result is
     * either a full session or a placeholder carrying only signupToken.
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        return try {
            // Flow:
            // 1. Verify OTP using the provided otpId
            // 2. If the user is new -> return an AuthResult carrying the signup token (fail if there is none)
            // 3. If the verify response already carries a session -> return it
            // 4. Otherwise authenticate against the server -> return AuthResult
            val mobile = params.required("mobile").getOrElse { return Result.failure(it) }
            val dialCode = params.required("dialCode").getOrElse { return Result.failure(it) }
            val otpId = params.required("otpId").getOrElse { return Result.failure(it) }
            val otp = params.required("otp").getOrElse { return Result.failure(it) }

            val verifyResult = verifyOtp(mobile, dialCode, otpId, otp)
            val verify = verifyResult.getOrElse { return Result.failure(it) }

            // A decoded response with verified false is a failure even though the HTTP call
            // worked; the server's message is embedded in the text and appears as "null" when
            // absent.
            if (!verify.verified) {
                return Result.failure(Exception("OTP verification failed: ${verify.message}"))
            }

            // For a new user there is no session yet, so the result has empty ids and tokens,
            // expiresAt 0 and user null. The caller should pass signupToken back to signUp under
            // the "signupToken" key. A null or blank token is treated as a failure instead of
            // returning an unusable result.
            return if (verify.isNewUser) {
                val issuedToken = verify.token.takeIf { !it.isNullOrBlank() }
                    ?: return Result.failure(IllegalStateException("Server reported a new user but returned no signup token"))
                Result.success(
                    AuthResult(
                        userId = "",
                        accessToken = "",
                        refreshToken = "",
                        expiresAt = 0L,
                        provider = PROVIDER_ID,
                        isNewUser = true,
                        linkedProviders = emptyList(),
                        user = null,
                        signupToken = issuedToken
                    )
                )
            } else {
                val existingPayload = verify.payload
                val existingToken = verify.token

                // The verify session is reused only when both payload and a non-empty token are
                // present. A payload without a token still triggers a second round trip to
                // authenticate. A whitespace-only token passes this check because isNotEmpty does
                // not trim.
                if (existingPayload != null && existingToken != null && existingToken.isNotEmpty()) {
                    val authResult = toSessionResult(
                        payload = existingPayload,
                        token = existingToken,
                        refreshToken = verify.refreshToken,
                        expiresAtStr = verify.expiresAt,
                        isNewUser = false
                    )
                    Result.success(authResult)
                } else {
                    // Without a "name" param, an empty string is sent as the name.
                    authenticateWithServer(mobile, dialCode, params["name"] ?: "")
                }
            }
        } catch (e: Exception) {
            // Cancellation must propagate so the calling coroutine stops, instead of being logged
            // and wrapped as an ordinary failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Public so callers can verify a code without signing in. The request carries no idempotency
     * key. Malformed JSON and transport errors are caught here and returned as failures.
     */
    suspend fun verifyOtp(mobile: String, dialCode: String, otpId: String, otp: String): Result<VerifyOtpResponse> {
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/otp/", "VERIFY_OTP")
            
            val responseText: String = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(VerifyOtpRequest(otpId = otpId, otp = otp, mobile = mobile, dialCode = dialCode))
            }.bodyAsText()
            
            // A blank body is rejected before decoding so the failure names the endpoint instead
            // of surfacing as a parse error.
            if (responseText.isBlank()) return Result.failure(Exception("Empty response from OTP verify"))
            val response = json.decodeFromString<VerifyOtpResponse>(responseText)
            Result.success(response)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "verifyOtp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * This method has no try/catch of its own, so network or decode exceptions reach signIn's
     * catch and are logged as "signIn failed".
     */
    private suspend fun authenticateWithServer(mobile: String, dialCode: String, name: String): Result<AuthResult> {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/auth/", "AUTHENTICATE")
        
        val responseText: String = client.post(url) {
            contentType(ContentType.Application.Json)
            // Mutating POST: send a fresh idempotency key.
            header(IDEMPOTENCY_KEY_HEADER, IdempotencyKey.fresh())
            setBody(AuthRequest(mobile = mobile, dialCode = dialCode, name = name))
        }.bodyAsText()

        if (responseText.isBlank()) return Result.failure(Exception("Empty response from auth"))
        
        val response = json.decodeFromString<AuthResponse>(responseText)
        val payload = response.payload
        
        // Only the exact status "SUCCESS" together with a non-null payload counts as success. A
        // missing token becomes an empty access token instead of a failure.
        return if (response.status == "SUCCESS" && payload != null) {
            Result.success(
                toSessionResult(
                    payload = payload,
                    token = response.token ?: "",
                    refreshToken = response.refreshToken,
                    expiresAtStr = response.expiresAt,
                    isNewUser = false
                )
            )
        } else {
            Result.failure(Exception("Auth failed: ${response.message}"))
        }
    }

    /**
     * Unlike signIn, name is required here. A blank or missing signupToken is treated as absent,
     * and then the request goes out with no Authorization header set by this method.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        return try {
            val mobile = params.required("mobile").getOrElse { return Result.failure(it) }
            val dialCode = params.required("dialCode").getOrElse { return Result.failure(it) }
            val name = params.required("name").getOrElse { return Result.failure(it) }
            val signupToken = params["signupToken"]?.takeIf { it.isNotBlank() }

            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/auth/", "REGISTER")
            
            // The signup token set explicitly on this request must not be
            // replaced by the client's own Authorization handling.
            val explicitClient = client.ensureExplicitAuthorizationWins()
            
            val responseText: String = explicitClient.post(url) {
                contentType(ContentType.Application.Json)
                // Bearer is applied to this outbound request only.
                if (signupToken != null) {
                    // The header is attached through the client returned by
                    // ensureExplicitAuthorizationWins, so this Bearer value stays on this single
                    // request.
                    explicitAuthorization("Bearer $signupToken")
                }
                // Mutating POST: send a fresh idempotency key.
                header(IDEMPOTENCY_KEY_HEADER, IdempotencyKey.fresh())
                setBody(AuthRequest(mobile = mobile, dialCode = dialCode, name = name))
            }.bodyAsText()

            if (responseText.isBlank()) return Result.failure(Exception("Empty response from register"))
            
            val response = json.decodeFromString<AuthResponse>(responseText)
            val payload = response.payload
            
            // Uses the same success rule as authenticateWithServer, but marks the session as
            // belonging to a new user.
            if (response.status == "SUCCESS" && payload != null) {
                Result.success(
                    toSessionResult(
                        payload = payload,
                        token = response.token ?: "",
                        refreshToken = response.refreshToken,
                        expiresAtStr = response.expiresAt,
                        isNewUser = true
                    )
                )
            } else {
                Result.failure(Exception("Registration failed: ${response.message}"))
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "signUp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    // Helper turning it into an AuthResult
    private fun toSessionResult(
        payload: SeldaroUser,
        token: String,
        refreshToken: String?,
        expiresAtStr: String?,
        isNewUser: Boolean
    ): AuthResult {
        // expiresAt must be a numeric string. For example, "1700000000000" becomes 1700000000000L,
        // while null or "abc" becomes 0, so a 0 here cannot be told apart from a missing expiry.
        val expiresAtMs = expiresAtStr?.toLongOrNull() ?: 0L
        
        // The user's id comes from the payload, a null refresh token becomes an empty string, and
        // this provider is recorded as the only linked provider.
        return AuthResult(
            userId = payload.id,
            accessToken = token,
            refreshToken = refreshToken ?: "",
            expiresAt = expiresAtMs,
            provider = PROVIDER_ID,
            isNewUser = isNewUser,
            linkedProviders = listOf(PROVIDER_ID),
            user = payload
        )
    }

    /**
     * Sends the app id from SeldaroClientConfig along with the number. Like verifyOtp, this
     * request carries no idempotency key, and every error is returned as a failure.
     */
    suspend fun sendOtp(mobile: String, dialCode: String): Result<SendOtpResponse> {
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/otp/", "SEND_OTP")
            
            val responseText: String = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(SendOtpRequest(mobile = mobile, dialCode = dialCode, appId = SeldaroClientConfig.appId))
            }.bodyAsText()
            
            if (responseText.isBlank()) return Result.failure(Exception("Empty response from send OTP"))
            val response = json.decodeFromString<SendOtpResponse>(responseText)
            Result.success(response)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "sendOtp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Only an absent key fails. A key present with an empty value succeeds and is sent to the
     * server as-is.
     */
    private fun Map<String, String>.required(key: String): Result<String> {
        return get(key)?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Missing required param: $key"))
    }

    companion object {
        /**
         * Used both as this handler's id and as the provider field of every AuthResult built here.
         */
        const val PROVIDER_ID = "phone_otp"
        private const val TAG = "PhoneOtpProvider"
        private const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"
    }
}
