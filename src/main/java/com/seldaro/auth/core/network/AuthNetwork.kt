/*
 * Wraps the authentication REST endpoints. Each suspend method POSTs a JSON body to an address
 * built by SeldaroConfig and returns a Result instead of throwing. The steps always run in the
 * same order: resolve the endpoint, send the request, read the reply through
 * readCappedResponseBody, check the HTTP status, reject a blank 2xx body, then decode with the
 * shared decoder. Any exception thrown along the way goes through one fixed chain of catches that
 * maps it to an ApiError, except cancellation, which is rethrown. All requests go through
 * seldaroClient; logoutAsync and registerAsync first call ensureExplicitAuthorizationWins on it.
 */
package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform
import com.seldaro.auth.provider.ensureExplicitAuthorizationWins
import com.seldaro.auth.provider.explicitAuthorization
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.prepareRequest
import com.seldaro.core.feature.auth.network.CheckAccountRequest
import io.ktor.client.statement.HttpResponse
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.auth.network.RefreshTokenRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.feature.auth.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.SetPasswordResponse
import com.seldaro.core.feature.auth.network.UpdateFCMTokenRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenResponse
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.LanguageResponse
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpResponse
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.feature.auth.network.PasswordResetResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorResponse
import com.seldaro.core.feature.auth.network.GenerateRecoveryCodesResponse
import com.seldaro.core.feature.auth.network.CompleteTwoFactorRequest

/**
 * The class holds no state of its own besides the companion constants. Each method repeats the
 * same catch chain inline rather than sharing a helper, so a change to how errors are mapped must
 * be made in every method separately to keep their behaviour aligned.
 */
class AuthNetwork : BaseNetwork() {

    companion object {
        /**
         * Only retrieveLanguageAsync and verifyPasswordResetOtpAsync log with this constant. The
         * other methods pass the literal "AuthNetwork", which has the same text today. Renaming
         * TAG alone would split this class's log lines across two tags.
         */
        private const val TAG = "AuthNetwork"

        /**
         * Used by verifyPasswordResetOtpAsync with the one-argument form of getRestApiEndPointFor.
         * It has no leading slash, unlike the "/api/auth/" prefix passed with a key by the older
         * endpoints.
         */
        const val PASSWORD_RESET_VERIFY_ENDPOINT = "api/v1/auth/password-reset/verify"

        /** Global accessor for DI fetching the Singleton Instance */
        fun shared(): AuthNetwork = SeldaroKoin.get()
    }

    /**
     * Login: sends the AuthRequest with a fresh Idempotency-Key and decodes an AuthResponse. A
     * read failure is returned unchanged. A non-2xx status goes to apiErrorForErrorBody, a blank
     * 2xx body becomes "empty_response", and a body that fails to parse becomes "decode_error".
     */
    suspend fun loginAsync(request: AuthRequest): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val operationName = "login"
        // The key is generated once per call, before the try. It stays the same for this request,
        // while calling loginAsync again produces a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint is resolved inside the try, so an exception from the configuration
            // lookup is mapped by the catch chain below rather than escaping the suspend function.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "AUTHENTICATE")
            // The block sets the URL, JSON content type, idempotency header and serialized request
            // body on the builder before the request is sent.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric status is captured up front because every later failure branch reports
            // it: the HTTP error log, apiErrorForErrorBody, and both ApiError.Server results.
            val statusCode = response.status.value
            // The body is read before the status check, even for error statuses, because
            // apiErrorForErrorBody needs the body text alongside the status code.
            val bodyResult = readCappedResponseBody(response, tag, operationName)
            if (bodyResult.isFailure) {
                // exceptionOrNull is non-null here because isFailure was just checked. The read
                // error is passed through as is and is not wrapped in an ApiError.
                return Result.failure(bodyResult.exceptionOrNull()!!)
            }
            val body = bodyResult.getOrThrow()
            // isSuccess accepts 200 to 299. For example, a 401 reply with a JSON error body
            // returns apiErrorForErrorBody(401, body), and the blank and decode checks are
            // skipped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Reached only for 2xx. Whitespace counts as blank, so a 204 with no body, or a 200
            // whose body is "  ", yields ApiError.Server("empty_response", ..., 204 or 200).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }
            // The inner try isolates parsing failures. A malformed 2xx body becomes a Server
            // "decode_error" carrying the status, instead of falling through to the outer catches,
            // which would report it as a network_error.
            try {
                val decoded = decoder.decodeFromString(AuthResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                // Rethrowing here keeps the Exception catch below from turning coroutine
                // cancellation into a decode_error.
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${error.message}",
                        statusCode,
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is caught first so it propagates to the caller's coroutine instead of
            // being reported as a Network failure by the Throwable catch at the end.
            throw error
        } catch (error: ResponseException) {
            // Covers a ResponseException thrown by the client. The mapping is delegated to
            // apiErrorForResponseException with this method's tag and operation name.
            Result.failure(apiErrorForResponseException(error, tag, operationName))
        } catch (error: HttpRequestTimeoutException) {
            // This catch sits before IOException, so if a timeout is also an IOException it is
            // still reported as ApiError.Timeout rather than network_error. A null message falls
            // back to "Request timed out".
            SeldaroLogger.e(tag, "$operationName timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${error.message}", error)
            // Other I/O failures become ApiError.Network with code "network_error". A null
            // exception message is replaced by "Network I/O error".
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${error.message}", error)
            // Last resort for anything not matched above, including Errors. It is also reported as
            // "network_error", with "Network request failed" as the fallback message.
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

    /**
     * Logout. Explicitly authorizes with [bearer] when it is not empty.
     */
    suspend fun logoutAsync(bearer: String): Result<AuthResponse> {
        // A fresh key is made for every logout call, before anything that can throw.
        val key = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val action = "logout"
        return try {
            // logoutAsync and registerAsync send through the client returned by
            // ensureExplicitAuthorizationWins, not through seldaroClient directly.
            // explicitAuthorization is then called in the request block.
            val client = seldaroClient.ensureExplicitAuthorizationWins()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LOGOUT")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                // Only an empty string skips the header. For example, bearer "abc123" passes
                // "Bearer abc123" to explicitAuthorization, while "" sends no explicit
                // authorization from this method.
                if (bearer.isNotEmpty()) {
                    explicitAuthorization("Bearer $bearer")
                }
                header("Idempotency-Key", key)

                // No request model is sent. The literal "{}" is set as the body under the JSON
                // content type.
                setBody("{}")
            }
            val statusCode = resp.status.value
            // This is the extension-call form of readCappedResponseBody, with the same tag and
            // action arguments as the function form used in loginAsync.
            val bodyResult = resp.readCappedResponseBody(tag, action)
            // The non-local return inside onFailure leaves logoutAsync with the read error
            // unchanged, so getOrThrow on the next line only ever runs on a successful read.
            bodyResult.onFailure { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()

            // The branches are inverted compared with the other methods, but the outcome is the
            // same: 2xx bodies are checked for blankness and decoded, and other statuses go to
            // apiErrorForErrorBody.
            if (resp.status.isSuccess()) {
                if (bodyString.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode)
                    )
                }
                try {
                    // This is the reified decodeFromString overload; the target type comes from
                    // the type argument instead of an explicit serializer.
                    val decoded = decoder.decodeFromString<AuthResponse>(bodyString)
                    SeldaroLogger.d(tag, "$action: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, bodyString))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }


    /**
     * Signup without a signup token.
     */
    suspend fun registerAsync(
        request: AuthRequest
    ): Result<AuthResponse> = registerAsync(signupToken = null, request = request)

  // Sends the signup registration request and maps the outcome to a Result.
  suspend fun registerAsync(
    signupToken: String?,
    request: AuthRequest?
  ): Result<AuthResponse> {

    // Both overloads end here. The one-parameter overload passes signupToken = null, so it never
    // sends explicit authorization.
    val tag = "AuthNetwork"
    val op = "register"

    // The key is fixed for this call, before runCatching, so it appears unchanged on the prepared
    // request.
    val idempotencyKey = IdempotencyKey.fresh()

    val json = decoder

    // runCatching replaces try/catch. Every exception thrown inside ends up in the getOrElse block
    // below, where a when over the exception type performs the same mapping as the catch chains in
    // the other methods.
    return runCatching {
      val client = seldaroClient.ensureExplicitAuthorizationWins()

      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/auth/",
        "REGISTER"
      )

      // prepareRequest only builds the statement. Nothing is sent until execute is called, so a
      // failure while building the request and a failure while sending both surface inside
      // runCatching.
      val statement = client.prepareRequest {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)

        // Null and "" both skip explicit authorization. For example, a token "t1" sends "Bearer
        // t1".
        if (!signupToken.isNullOrEmpty()) {
          explicitAuthorization("Bearer $signupToken")
        }

        header("Idempotency-Key", idempotencyKey)

        // request is nullable in this overload and is passed to setBody exactly as received.
        setBody(request)
      }

      val response = statement.execute()

      val status = response.status.value

      val body = response
        .readCappedResponseBody(tag, op)
        .getOrElse {
          // return@runCatching ends the runCatching lambda with this failed Result as its value.
          // runCatching therefore succeeds, getOrElse passes that Result through untouched, and
          // the read error reaches the caller unchanged.
          return@runCatching Result.failure(it)
        }

      // The same order holds as elsewhere: status first, then blank body, then decode. A non-2xx
      // reply with an empty body still goes to apiErrorForErrorBody.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$op: HTTP error ($status)")

        return@runCatching Result.failure(
          apiErrorForErrorBody(status, body)
        )
      }

      if (body.isBlank()) {
        SeldaroLogger.e(tag, "$op: blank response body")

        return@runCatching Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            httpCode = status
          )
        )
      }

      // A decode failure is turned into a failed Result inside the lambda. runCatching then
      // succeeds, so decode errors never reach the type-based mapping below.
      try {
        val decoded: AuthResponse = json.decodeFromString(
          AuthResponse.serializer(),
          body
        )

        SeldaroLogger.d(tag, "$op: success")

        Result.success(decoded)

      } catch (e: CancellationException) {
        // runCatching catches this rethrow too. The CancellationException branch of the when below
        // then throws it again, so cancellation still propagates.
        throw e

      } catch (e: Exception) {
        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)

        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            httpCode = status
          )
        )
      }

    }.getOrElse { error ->

      when (error) {

        is CancellationException -> throw error

        is ResponseException ->
          Result.failure(
            apiErrorForResponseException(
              error,
              tag,
              op
            )
          )

        is HttpRequestTimeoutException -> {
          // The when branches are tested top to bottom, and this one precedes IOException, which
          // keeps timeouts reported as ApiError.Timeout even if they are also IOExceptions.
          SeldaroLogger.e(
            tag,
            "$op timed out: ${error.message}",
            error
          )

          Result.failure(
            ApiError.Timeout(
              message = error.message ?: "Request timed out",
              cause = error
            )
          )
        }

        is IOException -> {
          // Reached for I/O failures that are not timeouts. The result matches the IOException
          // catch in the other methods.
          SeldaroLogger.e(
            tag,
            "$op I/O error: ${error.message}",
            error
          )

          Result.failure(
            ApiError.Network(
              code = "network_error",
              message = error.message ?: "Network I/O error",
              cause = error
            )
          )
        }

        else -> {
          // Any remaining Throwable, including Errors caught by runCatching, is reported as
          // "network_error".
          SeldaroLogger.e(
            tag,
            "$op failed: ${error.message}",
            error
          )

          Result.failure(
            ApiError.Network(
              code = "network_error",
              message = error.message ?: "Network request failed",
              cause = error
            )
          )
        }
      }
    }
  }

    /**
     * Account check: posts a CheckAccountRequest with a fresh Idempotency-Key and decodes an
     * AuthResponse, using the same status, blank and decode checks as loginAsync.
     */
    suspend fun checkAccountAsync(request: CheckAccountRequest): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val operation = "checkAccount"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint is passed as the URL argument of post and is evaluated inside the try,
            // so a configuration failure is still caught below.
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "CHECK_ACCOUNT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is passed on unchanged.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                val decoded = decoder.decodeFromString<AuthResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This is the extension-call form of apiErrorForResponseException; it receives the
            // same exception, tag and operation as the function form.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts [request] to the auth `GET_USER` endpoint and decodes a [GetUserResponse].
     */
    suspend fun getUserAsync(request: GetUserRequest): Result<GetUserResponse> {
        // Unlike most methods here, getUserAsync sends no Idempotency-Key header.
        val op = "getUser"
        val json = decoder
        val tag = "AuthNetwork"
        return try {
            // The request body is the GetUserRequest as given, and the reply is decoded as
            // GetUserResponse, not AuthResponse.
            val resp = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = resp.status.value
            val text = resp.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // For example, a 404 with body "{}" returns apiErrorForErrorBody(404, "{}") without
            // trying to decode GetUserResponse.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status)
                )
            }
            try {
                val decoded = json.decodeFromString<GetUserResponse>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(
                message = e.message ?: "Request timed out",
                cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e))
        }
    }

    /**
     * Refresh access token using the refresh token.
     *
     * @return Result of AuthResponse
     */
    suspend fun refreshTokenAsync(refreshToken: String): Result<AuthResponse> {
        val json = decoder
        val tag = "AuthNetwork"
        // No Idempotency-Key is sent, and no explicit authorization is set. The refresh token
        // travels only inside the JSON body.
        val operation = "refreshToken"

        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REFRESH_TOKEN")
            ) {
                contentType(ContentType.Application.Json)
                // The raw string is wrapped in RefreshTokenRequest here, so callers pass only the
                // token. An empty token is still sent as given.
                setBody(RefreshTokenRequest(refreshToken))
            }

            val statusCode = response.status.value
            // This is the function form of readCappedResponseBody. A failed read leaves the method
            // through the non-local return in getOrElse.
            val responseBody: String = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                // A rejected refresh, such as a 401, is returned as apiErrorForErrorBody(401,
                // responseBody). Telling that case apart is left to the caller.
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            try {
                val decoded = json.decodeFromString<AuthResponse>(responseBody)

                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (cause: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause
                )
            )
        }
    }

    /**
     * Verifies the user's current password.
     * Sends a POST to the VERIFY_PASSWORD endpoint with an Idempotency-Key header,
     * reads the capped response body and maps every failure to an [ApiError]
     * inside the returned [Result].
     */
    suspend fun verifyPasswordAsync(
        request: VerifyPasswordRequest,
    ): Result<AuthResponse> {
        val tag = "AuthNetwork"
        val method = "verifyPassword"
        // A fresh key is created per verification call.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "VERIFY_PASSWORD")
            val response = client.post {
                // this. is needed because the local val named method, the operation name, shadows
                // the builder's property inside this block. Without this., the assignment would
                // target the val and would not compile.
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The operation name doubles as the log label, so the log lines read "verifyPassword:
            // ...".
            val bodyText = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result
                    .failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // This inner val response shadows the HttpResponse only inside the try. The status
                // was already copied into statusCode, so nothing below needs the outer response.
                val response = decoder.decodeFromString(AuthResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(response)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The exception still carries the response, so map it to a typed ApiError.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out",
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                ),
            )
        }
    }

	/**
	 * Updates the user's profile. Sends [UpdateUserProfileRequest] as JSON via POST with a fresh
	 * idempotency key and decodes the reply as [AuthResponse]; failures become [ApiError]s.
	 */
	suspend fun updateProfileAsync(request: UpdateUserProfileRequest): Result<AuthResponse> {
		// The try here is a statement rather than an expression, so every branch, including the
		// catches, returns explicitly.
		val idempotencyKey = IdempotencyKey.fresh()
		val tag = "AuthNetwork"
		val label = "updateProfile"
		val json = decoder
		try {
			// The UPDATE_PROFILE key under "/api/auth/" selects the endpoint. Any failure while
			// looking it up falls into the catches below.
			val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_PROFILE")
			val response = seldaroClient.post {
				method = HttpMethod.Post
				url(endpoint)
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			// A failed body read is returned unchanged, before the status is examined.
			val body = readCappedResponseBody(response, tag, label).getOrElse { return Result.failure(it) }
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(tag, "$label: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, body))
			}
			if (body.isBlank()) {
				SeldaroLogger.e(tag, "$label: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			try {
				val decoded = json.decodeFromString<AuthResponse>(body)
				SeldaroLogger.d(tag, "$label: success")
				// The explicit return is required: without it, the success value would be
				// discarded and control would fall past the try, which has no return of its own.
				return Result.success(decoded)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$label: 2xx body failed to decode: ${e.message}", e)
				return Result.failure(
					ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
				)
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, label))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$label timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$label I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (e: Throwable) {
			SeldaroLogger.e(tag, "$label failed: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
		}
	}

    suspend fun setPasswordAsync(
        request: SetPasswordRequest,
    ): Result<SetPasswordResponse> {
        // The request goes to SET_PASSWORD and the reply is decoded as SetPasswordResponse.
        val tag = "AuthNetwork"
        val op = "setPassword"
        val idempotencyKey = IdempotencyKey.fresh()

        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "SET_PASSWORD")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The Result from the read is kept whole, not unwrapped with getOrElse. Its error is
            // taken with exceptionOrNull and checked before the payload is used.
            val body = readCappedResponseBody(response, tag, op)
            val bodyError = body.exceptionOrNull()
            if (bodyError != null) {
                // The if/else is the value of the try expression, so each branch produces the
                // Result that setPasswordAsync returns.
                Result.failure(bodyError)
            } else {
                val payload = body.getOrThrow()
                // The status is re-read from response.status each time instead of being cached;
                // the three checks are the same as in the other methods.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${response.status.value})")
                    Result.failure(
                        apiErrorForErrorBody(response.status.value, payload)
                    )
                } else if (payload.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = response.status.value,
                        )
                    )
                } else {
                    try {
                        // An explicit serializer is passed instead of the reified overload; the
                        // decoding target is SetPasswordResponse.
                        val parsed =
                            json.decodeFromString(
                                SetPasswordResponse.serializer(),
                                payload,
                            )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = response.status.value,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * Update FCM token.
     *
     * @param request Request payload
     * @return Result with success or error
     */
    suspend fun updateTokenAsync(request: UpdateFCMTokenRequest): Result<UpdateFCMTokenResponse> {
        // A fresh Idempotency-Key per call, so a duplicated POST of this request is replayed
        // by the server rather than applied twice.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "updateToken"
        // decoder is aliased as json for this call only.
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_FCM_TOKEN")
            val body = request

            // The endpoint comes from the UPDATE_FCM_TOKEN key, and the body is the request as
            // given.
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value

            // Body is read with a size cap; a failed read is returned as is.
            val text = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            // An error status is returned before the blank check, so an empty error body still
            // goes to apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }

            // The try expression's value is stored in result and returned at the end of the block,
            // rather than being returned directly.
            val result = try {
                val decoded = json.decodeFromString<UpdateFCMTokenResponse>(text)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${ex.message}",
                        httpCode = status,
                    ),
                )
            }
            result
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Fetch available languages from the backend.
     *
     * Returns the typed [LanguageResponse] on success or an [ApiError] on failure.
     * Callers inspect [Result.isSuccess] to branch — there is no way to receive a silent
     * `null` for what was actually an error.
     *
     * @param request Optional request payload; a `null` request is sent as an empty body.
     * @return [Result] wrapping [LanguageResponse]
     */
    suspend fun retrieveLanguageAsync(request: LanguageRequest? = null): Result<LanguageResponse> {
        // The path and key are kept in locals and passed straight to getRestApiEndPointFor. No
        // Idempotency-Key is sent.
        val path = "/api/auth/"
        val key = "RETRIEVE_ALL_LANGUAGE"
        val operation = "retrieveLanguage"

        return try {
            val resp = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, key)) {
                contentType(ContentType.Application.Json)
                // request defaults to null and is passed to setBody as is.
                setBody(request)
            }

            val status = resp.status.value
            // This method logs with the companion TAG instead of a local string; the text is the
            // same.
            val bodyResult = resp.readCappedResponseBody(TAG, operation)
            val body = bodyResult.getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                )
            }
            try {
                // The explicit LanguageResponse serializer is used; a parse failure becomes
                // "decode_error" with the 2xx status.
                val decoded = decoder.decodeFromString(LanguageResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // ============================================================================
    // MARK: - Password Reset OTP
    // ============================================================================

    /**
     * Send a password reset OTP.
     *
     * @param request The password reset OTP request.
     * @return A result containing the decoded response on success, or an
     *   [ApiError] describing the failure.
     */
    suspend fun sendPasswordResetOtpAsync(
        request: SendPasswordResetOtpRequest
    ): Result<SendPasswordResetOtpResponse> {
        // The operation name is dotted ("passwordReset.send") and appears in every log line and in
        // the error mappers.
        val tag = "AuthNetwork"
        val op = "passwordReset.send"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val client = seldaroClient
            // The path uses the one-argument form of getRestApiEndPointFor, without the
            // "/api/auth/" prefix or a key.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/password-reset/send")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The extension form of readCappedResponseBody is used; a read failure leaves through
            // the non-local return.
            val body = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            // The decode try is returned directly, because the outer try here is a statement and
            // not an expression.
            return try {
                val decoded = json.decodeFromString<SendPasswordResetOtpResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This is the extension-call form of apiErrorForResponseException, returned explicitly
            // for the same reason.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }


    /**
     * **Verifies the OTP delivered to the user during password recovery.**
     *
     * Posts to `api/v1/auth/password-reset/verify`.
     * On success (2xx + decodable body) returns `Result.success(PasswordResetResponse)`.
     * On failure returns `Result.failure(ApiError)`.
     *
     * @param request Password-reset OTP verification payload.
     */
    suspend fun verifyPasswordResetOtpAsync(
        request: VerifyPasswordResetOtpRequest,
    ): Result<PasswordResetResponse> {
        // tag comes from the companion TAG, and opTag names the operation in logs and error
        // mapping.
        val tag = TAG
        val opTag = "passwordReset.verify"

        // A fresh key is made for each verification attempt, so a retried OTP submission from a
        // new call carries a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            // The path comes from PASSWORD_RESET_VERIFY_ENDPOINT instead of an inline literal.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(PASSWORD_RESET_VERIFY_ENDPOINT)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // Body is read with a size cap; a read failure is returned as-is.
            val body = readCappedResponseBody(response, tag, opTag).getOrElse { return Result.failure(it) }

            // For example, a 400 for a wrong OTP returns apiErrorForErrorBody(400, body), and
            // PasswordResetResponse is never decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$opTag: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$opTag: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                // A 2xx reply that does not match PasswordResetResponse becomes "decode_error"
                // carrying that status.
                val parsed = json.decodeFromString<PasswordResetResponse>(body)
                SeldaroLogger.d(tag, "$opTag: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$opTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opTag timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opTag I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opTag failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Two-factor toggle: posts ToggleTwoFactorRequest to "api/v1/auth/2fa/toggle" and decodes
     * ToggleTwoFactorResponse, with the same checks and error mapping as the other methods.
     */
    suspend fun toggleTwoFactorAsync(request: ToggleTwoFactorRequest): Result<ToggleTwoFactorResponse> {
        val tag = "AuthNetwork"
        val op = "twoFactor.toggle"
        // One key for the whole call.
        val key = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient
            // The single-argument endpoint form is used, with the path inlined.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/toggle")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // A read failure is returned unchanged through the non-local return.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                // The reified decodeFromString infers its target from the declared type of parsed.
                val parsed: ToggleTwoFactorResponse = json.decodeFromString(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This is the extension form of apiErrorForResponseException.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * `POST api/v1/auth/2fa/recovery-codes/generate`. Generates recovery
     * codes for the caller and decodes them from the response body.
     */
    public suspend fun generateRecoveryCodesAsync(): Result<GenerateRecoveryCodesResponse> {
        // generateRecoveryCodesAsync takes no parameters. The key is still made per call before
        // any request work.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val op = "twoFactor.recoveryCodes"
        val json = decoder
        return try {
            val client = seldaroClient
            // The path is passed in full to the one-argument getRestApiEndPointFor.
            val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/recovery-codes/generate")
            val response = client.post(fullUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // As in logout, the body is the literal "{}" with a JSON content type.
                setBody("{}")
            }
            val statusCode = response.status.value
            val bodyString = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyString))
            }
            // For example, a 200 with an empty body returns ApiError.Server("empty_response", ...,
            // 200) instead of an empty set of codes.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode),
                )
            }
            try {
                val decoded = json.decodeFromString(GenerateRecoveryCodesResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${error.message}", error)
                // The ApiError is built into a local first; the outcome is the same as the inline
                // form used in the other methods.
                val apiError = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${error.message}",
                    httpCode = statusCode,
                )
                Result.failure(apiError)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // The JSON `decoder` used below is declared elsewhere in this class or in BaseNetwork.

    /**
     * Completes a two-factor challenge.
     *
     * Automatically handles:
     * - Environment-aware API routing
     * - Error normalization
     */
    suspend fun completeTwoFactorAsync(
        request: CompleteTwoFactorRequest
    ): Result<AuthResponse> {

        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        // completeTwoFactorAsync decodes the reply as AuthResponse, like login and register.
        val tag = "AuthNetwork"
        val operation = "twoFactor.complete"
        val json = decoder

        return try {

            val response =
                    seldaroClient.post {
                        method = HttpMethod.Post
                        // The endpoint is resolved inside the request block, which still runs
                        // within the try, so a lookup failure is mapped by the catches below.
                        url(SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/complete"))
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)

                        /**
                         * JSON Body
                         */
                        setBody(request)
                    }

            val status = response.status.value

            // The body is read with a size cap; a failed read is returned as is.
            val responseBody = readCappedResponseBody(response, tag, operation).getOrElse {
                return Result.failure(it)
            }

            /**
             * ============================================================
             * HTTP STATUS VALIDATION
             * ============================================================
             */
            if (!response.status.isSuccess()) {
                // A non-2xx reply is mapped from status and body before any decoding, so an error
                // body never reaches the AuthResponse decoder.
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            /**
             * ============================================================
             * RAW RESPONSE PARSING
             * ============================================================
             */
            try {
                // Decoding happens only after the status and blank checks, so a failure here means
                // a 2xx body that does not match AuthResponse.
                val decoded = json.decodeFromString<AuthResponse>(responseBody)

                SeldaroLogger.d(tag, "$operation: success")

                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                        ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                        )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped with this operation's name, the same as in every other
            // method.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                    ApiError.Timeout(
                            message = e.message ?: "Request timed out",
                            cause = e
                    )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
