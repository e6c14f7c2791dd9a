/*
 * Posts one create request as JSON to the media REST endpoint and passes the caller either the
 * decoded response or null through onResult. The body is decoded with the Json instance held by
 * network. HTTP errors and thrown failures are logged and reported as null rather than propagated.
 */
package com.seldaro.ui.core.mediaFile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.mediaFile.network.MediaFileCreateRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileCreateResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

class MediaFileCreateTask(
    private val onResult: (MediaFileCreateResponse?) -> Unit,
    private val network: MediaFileNetwork,
    private val request: MediaFileCreateRequest,
) {
    suspend operator fun invoke() {
        // Resolved outside the try, so a failure here escapes invoke without logging or calling
        // onResult.
        val endPoint = SeldaroConfig
            .shared()
            .getRestApiEndPointFor(
                "/api/media/",
                "CREATE_MEDIA_FILE"
            )
        try {
            // A new key is generated on every invoke, so invoking this task again sends a
            // different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response =
                seldaroClient.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "MediaFileNetwork",
                    "create: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            // Because the serializer is nullable, a literal null body becomes a null result
            // instead of a decode failure.
            onResult(
                network.json.decodeFromString(
                    MediaFileCreateResponse.serializer().nullable,
                    response.bodyAsText()
                )
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting null.
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MediaFileNetwork",
                "Failed to create media file",
                e
            )
            onResult(null)
        }
    }
}
