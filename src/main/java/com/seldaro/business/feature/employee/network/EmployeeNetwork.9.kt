package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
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

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {
  companion object {
    fun shared(): EmployeeNetwork = KoinPlatform.getKoin().get()
  }

  override suspend fun deleteEmployeeAsync(request: IdRequest): Result<DeleteEmployeeResponse> {
    val tag = "EmployeeNetwork"
    val operation = "deleteEmployee"
    // Fresh idempotency key for this request.
    val idem = IdempotencyKey.fresh()
    val decoder = decoder
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        // A new key is made on every call, so calling again to retry sends a different key.
        header("Idempotency-Key", idem)
        setBody(request)
      }
      val status = response.status.value
      // On a failed body read the function returns that failure at once. The body is read before
      // the status check so error responses can also be mapped from their body.
      val body =
        readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
      when {
        !response.status.isSuccess() -> {
          SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
          Result.failure(apiErrorForErrorBody(status, body))
        }
        body.isBlank() -> {
          // An empty 2xx is reported as its own failure rather than as a decode error.
          SeldaroLogger.e(tag, "$operation: blank response body")
          Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        }
        else -> {
          try {
            val decoded = decoder.decodeFromString(DeleteEmployeeResponse.serializer(), body)
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
          } catch (decodeEx: CancellationException) {
            throw decodeEx
          } catch (decodeEx: Exception) {
            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
            Result.failure(
              ApiError.Server(
                "decode_error",
                "Response could not be decoded: ${decodeEx.message}",
                status,
              ),
            )
          }
        }
      }
    } catch (e: CancellationException) {
      throw e // never swallow coroutine cancellation
    } catch (e: ResponseException) {
      // Non-2xx responses that the client throws, rather than returns, are mapped by the same
      // shared helper.
      Result.failure(apiErrorForResponseException(e, tag, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      // Anything else, Errors included, becomes a network_error failure.
      SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }
}
