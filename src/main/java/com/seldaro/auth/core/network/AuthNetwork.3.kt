package com.seldaro.auth.core.network

import com.seldaro.auth.provider.ensureExplicitAuthorizationWins
import com.seldaro.auth.provider.explicitAuthorization
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

  companion object {
    fun shared(): AuthNetwork {
      val koin = SeldaroKoin
      return KoinPlatform.getKoin().scopeRegistry.rootScope
        .get(AuthNetwork::class, null, null)
    }
  }

  // Sends the signup registration request and maps the outcome to a Result.
  suspend fun registerAsync(
    signupToken: String?,
    request: AuthRequest?
  ): Result<AuthResponse> {

    val tag = "AuthNetwork"
    val op = "register"

    // One key per registerAsync call, created outside the request block, so everything this call
    // sends carries the same value.
    val idempotencyKey = IdempotencyKey.fresh()

    val json = getDecoder()

    // runCatching yields a nested Result. Failures returned through return@runCatching become its
    // success value, and only thrown exceptions reach the getOrElse mapping below.
    return runCatching {
      val client = seldaroClient.ensureExplicitAuthorizationWins()

      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/auth/",
        "REGISTER"
      )

      val statement = client.prepareRequest {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)

        // A null or empty signup token sends the request with no bearer header.
        if (!signupToken.isNullOrEmpty()) {
          explicitAuthorization("Bearer $signupToken")
        }

        header("Idempotency-Key", idempotencyKey)

        setBody(request)
      }

      val response = statement.execute()

      val status = response.status.value

      // The body is read before the status check so that apiErrorForErrorBody can use an error
      // body. A failed read ends the call with that read error.
      val body = response
        .readCappedResponseBody(tag, op)
        .getOrElse {
          return@runCatching Result.failure(it)
        }

      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$op: HTTP error ($status)")

        return@runCatching Result.failure(
          apiErrorForErrorBody(status, body)
        )
      }

      // A 2xx with a blank body is reported as a server error that keeps the status, rather than
      // being passed to the decoder.
      if (body.isBlank()) {
        SeldaroLogger.e(tag, "$op: blank response body")

        return@runCatching Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            httpStatus = status
          )
        )
      }

      try {
        val decoded: AuthResponse = json.decodeFromString(
          AuthResponse.serializer(),
          body
        )

        SeldaroLogger.d(tag, "$op: success")

        Result.success(decoded)

      } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of becoming a
        // decode_error.
        throw e

      } catch (e: Exception) {
        // A 2xx that cannot be decoded is treated as a server fault, not a network fault.
        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)

        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            httpStatus = status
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
          // This branch must stay ahead of the IOException branch, because Ktor's timeout
          // exception is an IOException.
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
}
