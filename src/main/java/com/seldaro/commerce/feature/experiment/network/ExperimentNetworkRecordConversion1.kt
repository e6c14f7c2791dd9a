/*
 * Posts a RecordConversionRequest as JSON to the endpoint configured for RECORD_CONVERSION and
 * delivers a RecordConversionResponse or null through onResult. The caller runs an instance as a
 * suspend lambda, and network supplies only the Json used for decoding. onResult receives null on
 * an unsuccessful status, a blank body, or any failure other than cancellation.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.RecordConversionRequest
import com.seldaro.core.feature.experiment.network.RecordConversionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.nullable

internal class ExperimentNetworkRecordConversion1(
  val onResult: (RecordConversionResponse?) -> Unit,
  val network: ExperimentNetwork,
  val request: RecordConversionRequest,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val url = SeldaroConfig.shared()
      .getRestApiEndPointFor("/api/experiment/", "RECORD_CONVERSION")

    try {
      val idempotencyKey = IdempotencyKey.fresh()
      val client = com.seldaro.core.network.rest.seldaroClient
      val httpResponse: HttpResponse =
        client.post(url) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(request)
        }

      // The body is read before the status check, so a failed response's content is consumed even
      // though only its status code is logged.
      val body = httpResponse.bodyAsText()
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e("ExperimentNetwork", "recordConversion: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      // A 2xx response with an empty or whitespace-only body, such as 204 No Content, counts as no
      // result rather than a decode error.
      if (body.isBlank()) {
        onResult(null)
        return
      }

      onResult(network.json.decodeFromString(RecordConversionResponse.serializer().nullable, body))
    } catch (e: Throwable) {
      // Rethrowing keeps the coroutine's cancellation intact, while every other Throwable,
      // including a serialization error from the decode above, is logged and reported as null.
      if (e is CancellationException) throw e
      SeldaroLogger.e("ExperimentNetwork", "recordConversion failed", e)
      onResult(null)
    }
  }
}
