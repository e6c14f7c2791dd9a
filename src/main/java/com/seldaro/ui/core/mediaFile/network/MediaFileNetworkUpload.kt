/*
 * Sends a media-file upload request as JSON to a configured REST endpoint and reports the outcome
 * through a callback rather than a return value. The callback receives the decoded response on
 * success. It receives null on a non-success status, a decode failure or any other error.
 * Coroutine cancellation is rethrown instead.
 */
package com.seldaro.ui.core.mediaFile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.mediaFile.network.MediaFileUploadRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileUploadResponse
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

suspend fun MediaFileNetwork.upload(
    onResult: (MediaFileUploadResponse?) -> Unit,
    request: MediaFileUploadRequest
) {
    val endPoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/media/", "UPLOAD_MEDIA_FILE")
    try {
        // A key is generated on every invocation of this function and sent as the Idempotency-Key
        // header.
        val idempotencyKey = IdempotencyKey.fresh()
        seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        .let { response ->
            if (!response.status.isSuccess()) {
                // The body is not read on a non-2xx status; only the status code is logged before
                // reporting null.
                SeldaroLogger.e("MediaFileNetwork", "upload: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The serializer is made nullable, so a body that is the JSON literal null decodes to
            // null instead of throwing.
            response.bodyAsText().let { text ->
                val decoded = json.decodeFromString(
                    MediaFileUploadResponse.serializer().nullable,
                    text
                )
                onResult(decoded)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates normally instead of being swallowed by the
        // catch-all below.
        throw e
    } catch (e: Throwable) {
        // Network errors and malformed JSON both end here, so callers see null for every failure.
        SeldaroLogger.e("MediaFileNetwork","Failed to upload media file",e)
        onResult(null)
    }
}
