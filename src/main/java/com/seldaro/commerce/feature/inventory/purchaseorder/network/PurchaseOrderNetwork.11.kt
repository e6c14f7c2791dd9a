package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

  override suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse> {
    val methodName = "cancel"

    //  Server idempotency — new key per call
    val idempotencyKey: String = IdempotencyKey.fresh()

    // The idempotency key is created before the request block so any retry the client makes within
    // this call sends the same key.
    val decoder = getDecoder()

    try {
      val client: HttpClient = getSeldaroClient()

      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/inventory/purchase-order/",
        methodName
      )

      val httpResponse: HttpResponse = client.post(endpoint) {
        contentType(ContentType.Application.Json)
        //  Server idempotency — header travels on every call attempt
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      //  Reads the response body with a size cap
      val statusCode = httpResponse.status.value
      // The body is read before the status check so non-2xx responses can still be mapped from
      // their error body.
      val bodyString = httpResponse.readCappedResponseBody(LOG_TAG, methodName).getOrElse {
        // A failed read is returned as-is.
        return Result.failure(it)
      }

      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(LOG_TAG, "$methodName: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, bodyString))
      }

      // Checked before decoding so an empty 2xx gets its own error code rather than decode_error.
      if (bodyString.isBlank()) {
        // blank-body-on-2xx → ApiError.Server("empty_response", ...).
        SeldaroLogger.e(LOG_TAG, "$methodName: blank response body")
        return Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            httpStatus = statusCode
          )
        )
      }

      // A nested try keeps decode failures as decode_error with the real status instead of
      // reaching the outer catch-all as network_error.
      return try {
        val parsed: CancelPurchaseOrderResponse = decoder.decodeFromString<CancelPurchaseOrderResponse>(bodyString)
        SeldaroLogger.d(LOG_TAG, "$methodName: success")
        Result.success(parsed)
      } catch (e: CancellationException) {
        // Rethrown so cancellation during decoding is not reported as decode_error.
        throw e
      } catch (e: Exception) {
        // A 2xx body that fails to decode is reported as ApiError.Server instead of throwing.
        SeldaroLogger.e(LOG_TAG, "$methodName: 2xx body failed to decode: ${e.message}", e)
        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            httpStatus = statusCode
          )
        )
      }

    } catch (e: CancellationException) {
      // Must stay ahead of the Throwable catch, or coroutine cancellation would be turned into an
      // ApiError.Network result and the caller's cancel would be swallowed.
      throw e
    } catch (e: ResponseException) {
      return Result.failure(apiErrorForResponseException(e, LOG_TAG, methodName))
    } catch (e: HttpRequestTimeoutException) {
      // Request deadline elapsed -> ApiError.Timeout.
      val msg = e.message ?: "Request timed out"
      // In Ktor this exception extends IOException, so it must be caught before the IOException
      // branch or timeouts would surface as ApiError.Network.
      SeldaroLogger.e(LOG_TAG, "$methodName timed out: ${e.message}", e)
      return Result.failure(ApiError.Timeout(message = msg, cause = e))
    } catch (e: IOException) {
      // Connection-level I/O failure -> ApiError.Network.
      val msg = e.message ?: "Network I/O error"
      SeldaroLogger.e(LOG_TAG, "$methodName I/O error: ${e.message}", e)
      return Result.failure(ApiError.Network(code = "network_error", message = msg, cause = e))
    } catch (e: Throwable) {
      // Any other failure -> ApiError.Network.
      SeldaroLogger.e(LOG_TAG, "$methodName failed: ${e.message}", e)
      return Result.failure(
        ApiError.Network(
          code = "network_error",
          message = e.message ?: "Network request failed",
          cause = e
        )
      )
    }
  }


  companion object {
    private const val LOG_TAG = "PurchaseOrderNetwork"

    fun shared(): PurchaseOrderNetwork = SeldaroKoin.get<PurchaseOrderNetwork>()
  }
}
