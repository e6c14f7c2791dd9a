package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.cart.model.CartItem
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class CartNetwork : ICartNetwork {
  private val json: Json = AppJson.json

  override suspend fun addToCartAsync(request: CartItem): Result<CartItem> {
    val tag = "CartNetwork"
    val op = "addToCart"
    // Created once per call outside the try, so the request carries one key and each call of this
    // method gets a new one.
    val idempotencyKey = IdempotencyKey.fresh()
    try {
      val networkClient = seldaroClient
      val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "add")
      val response = networkClient.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      // The body is read before the status check so error responses can be mapped from their body.
      // A failed read is returned unchanged.
      val raw = response.readCappedResponseBody(tag, op).getOrElse {
        return Result.failure(it)
      }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, raw))
      }
      // A successful status with a blank body counts as a server error, not a decode error.
      if (raw.isBlank()) {
        SeldaroLogger.e(tag, "$op: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      return try {
        val decoded = json.decodeFromString<CartItem>(raw)
        SeldaroLogger.d(tag, "$op: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
      return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  companion object {
    /**
     * Requires a Koin binding for CartNetwork.
     */
    fun shared(): CartNetwork = KoinPlatform.getKoin().get<CartNetwork>()
  }
}
