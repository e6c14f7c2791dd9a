/*
 * Posts one retrieve request as JSON to the media REST endpoint and reports the outcome through
 * onResult. A 2xx body is decoded with network's Json instance. Non-2xx statuses, transport errors
 * and decode errors are logged under the same tag and surface to the caller only as null.
 */
package com.seldaro.ui.core.mediaFile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.mediaFile.network.MediaFileRetrieveRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileRetrieveResponse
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

class MediaFileRetrieveTask(
    private val onResult: (MediaFileRetrieveResponse?) -> Unit,
    private val network: MediaFileNetwork,
    private val request: MediaFileRetrieveRequest,
) {
    suspend operator fun invoke() {
        // Computed before the try, so an exception from the config lookup reaches the caller
        // directly and onResult is not called.
        val endPoint = SeldaroConfig
            .shared()
            .getRestApiEndPointFor(
                "/api/media/",
                "RETRIEVE_MEDIA_FILE"
            )
        try {
            // Fresh for each invoke, so repeated invocations are not deduplicated by this key.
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
                    "retrieve: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            // A body of null decodes to a null result here, which looks the same to the caller as
            // a failure.
            onResult(
                network.json.decodeFromString(
                    MediaFileRetrieveResponse.serializer().nullable,
                    response.bodyAsText()
                )
            )
        } catch (e: Throwable) {
            // Lets coroutine cancellation propagate rather than being logged and turned into a
            // null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "MediaFileNetwork",
                "Failed to retrieve media file",
                e
            )
            onResult(null)
        }
    }
}
