/*
 * Sends a pause action for an experiment as a JSON POST and passes the decoded
 * ExperimentActionResponse, or null, to onResult. The caller launches an instance as a suspend
 * function of a CoroutineScope, and invoke never reads that scope. An unsuccessful status, a blank
 * body and any thrown error other than cancellation all end in onResult(null).
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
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

internal class ExperimentNetworkPause1(
  val onResult: (ExperimentActionResponse?) -> Unit,
  val network: ExperimentNetwork,
  val request: ExperimentActionRequest,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "PAUSE_EXPERIMENT")

    try {
      // The key is obtained inside invoke, so each run of the same instance requests its own key.
      val idempotencyKey = IdempotencyKey.fresh()
      val client = com.seldaro.core.network.rest.seldaroClient
      val httpResponse: HttpResponse =
        client.post(url) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(request)
        }

      val body = httpResponse.bodyAsText()
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e("ExperimentNetwork", "pause: HTTP ${httpResponse.status.value}")
        onResult(null)
        return
      }
      if (body.isBlank()) {
        onResult(null)
        return
      }

      // The nullable serializer lets a literal JSON null body decode to null, and a malformed body
      // throws into the catch below.
      onResult(network.json.decodeFromString(ExperimentActionResponse.serializer().nullable, body))
    } catch (e: Throwable) {
      // Cancellation is rethrown so the coroutine stops instead of reporting null; if onResult
      // itself throws, the catch calls it a second time with null.
      if (e is CancellationException) throw e
      SeldaroLogger.e("ExperimentNetwork", "pause failed", e)
      onResult(null)
    }
  }
}
