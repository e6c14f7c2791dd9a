package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Network class for bin assignments. The list calls post a request and
 * decode the bin assignment response.
 */
class BinAssignmentNetwork : BaseNetwork(), IBinAssignmentNetwork {

  /**
   * This needs Koin to be started with a BinAssignmentNetwork definition.
   */
  companion object {
    fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()
  }

  /**
   * onResult is called exactly once per call, with null for a blank body, a non-2xx status or any
   * thrown error.
   */
  override suspend fun listByLocation(
    request: RetrieveBinAssignmentsByLocationRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  ) {

    val logTag = "BinAssignmentNetwork"

    val apiName = "/api/bin-assignment/"
    val methodName = "list-by-location"

    val endPoint =
      SeldaroConfig.shared().getRestApiEndPointFor(apiName, methodName)

    try {
      // A new key is made for every call, so two calls with the same request never share a key.
      val idempotencyKey = IdempotencyKey.fresh()

      val httpResponse = getSeldaroClient().post {
        method = HttpMethod.Post
        url(endPoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      val decodedString = httpResponse.bodyAsText()

      // The blank-body check runs before the status check, so an error status with an empty body
      // is logged here without its HTTP code.
      if (decodedString.isBlank()) {
        SeldaroLogger.e(
          logTag,
          "listByLocation: null response or payload"
        )
        onResult(null)
        return
      }

      SeldaroLogger.d(
        logTag,
        "listByLocation: success"
      )

      // A non-2xx response with a body ends here, and that body is never decoded.
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(
          logTag,
          "listByLocation: HTTP ${httpResponse.status.value}"
        )
        onResult(null)
        return
      }

      // The nullable serializer lets a literal JSON null body decode to null instead of throwing.
      val result =
        getDecoder().decodeFromString(
          RetrieveBinAssignmentsResponse.serializer().nullable,
          decodedString
        )

      onResult(result)
    } catch (e: Throwable) {
      // Cancellation is rethrown so the calling coroutine still stops, instead of the cancellation
      // being reported as a null result.
      if (e is CancellationException) throw e
      SeldaroLogger.e(logTag, "listByLocation failed: ${e.message}", e)
      onResult(null)
    }
  }

  /**
   * This follows the same steps and null rules as listByLocation.
   */
  override suspend fun listByProduct(
    request: RetrieveBinAssignmentsByProductRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  ) {

    val logTag = "BinAssignmentNetwork"

    val apiName = "/api/bin-assignment/"
    val methodName = "list-by-product"

    val endPoint =
      SeldaroConfig.shared().getRestApiEndPointFor(apiName, methodName)

    try {
      val idempotencyKey = IdempotencyKey.fresh()

      val httpResponse = getSeldaroClient().post {
        method = HttpMethod.Post
        url(endPoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      val decodedString = httpResponse.bodyAsText()

      if (decodedString.isBlank()) {
        SeldaroLogger.e(
          logTag,
          "listByProduct: null response or payload"
        )
        onResult(null)
        return
      }

      SeldaroLogger.d(
        logTag,
        "listByProduct: success"
      )

      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(
          logTag,
          "listByProduct: HTTP ${httpResponse.status.value}"
        )
        onResult(null)
        return
      }

      val result =
        getDecoder().decodeFromString(
          RetrieveBinAssignmentsResponse.serializer().nullable,
          decodedString
        )

      onResult(result)
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      SeldaroLogger.e(logTag, "listByProduct failed: ${e.message}", e)
      onResult(null)
    }
  }

}
