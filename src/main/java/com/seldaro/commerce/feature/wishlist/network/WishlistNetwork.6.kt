package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** HTTP implementation of [IWishlistNetwork]. */
public class WishlistNetwork : IWishlistNetwork {
  /** Accessor for the DI-registered singleton. */
  public companion object {
    /** Resolve the DI-registered singleton. */
    public fun shared(): WishlistNetwork = SeldaroKoin.get<WishlistNetwork>()
  }

  private val json: Json = AppJson.json

  /**
   * Update a wishlist with [request], sending a fresh `Idempotency-Key` header.
   */
  override suspend fun updateAsync(request: UpdateWishlistRequest): Result<WishlistResponse> {
    // One key per call, so each invocation is a distinct request to the server; a caller retrying
    // this method sends a new key each time.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "WishlistNetwork"
    val operation = "update"
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "UPDATE")
      val response: HttpResponse = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val status = response.status.value
      // The body is read before the status check so error responses can be mapped from their body;
      // a failed read returns its own failure.
      val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
        return Result.failure(apiErrorForErrorBody(status, body))
      }
      // A 2xx with a blank body becomes "empty_response" rather than a decode error.
      if (body.isBlank()) {
        SeldaroLogger.e(tag, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
      }
      try {
        val decoded = json.decodeFromString<WishlistResponse>(body)
        SeldaroLogger.d(tag, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
      }
    } catch (e: CancellationException) {
      // Must stay first: the Throwable catch below would otherwise swallow cancellation.
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, tag, operation))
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

}
