package com.seldaro.ai.training.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/** Reads the response body as text. When allowed, a 404 yields `null` if its
 *  error code matches [notFoundCode] (or, without one, is not a generic `http_`
 *  code); every other failure is thrown. */
  internal suspend fun awaitResponseText(
    controller: RemoteTrainingController,
    response: HttpResponse,
    allow404: Boolean,
    notFoundCode: String?,
  ): String? {
    // The body is read before the status check so error responses can be parsed.
    val text = response.bodyAsText()
    if (response.status.isSuccess()) return text
    if (allow404 && response.status == HttpStatusCode.NotFound) {
      val error = RemoteErrors.fromBody(response.status, text, controller.remote.base)
      // Without notFoundCode, a 404 counts as absent unless its error code starts with "http_".
      val expected = if (notFoundCode != null) error.code == notFoundCode else !error.code.startsWith("http_")
      if (expected) return null
      throw error
    }
    throw RemoteErrors.fromBody(response.status, text, controller.remote.base)
  }
