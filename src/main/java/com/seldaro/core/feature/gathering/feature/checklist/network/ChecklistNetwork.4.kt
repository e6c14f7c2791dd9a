package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Wire transport for `POST /api/gathering/checklist/update`: sends an [UpdateChecklistItemRequest]
 * with a fresh `Idempotency-Key` per call and reports the server's [ChecklistItemResponse] (or a typed
 * [ApiError] failure). Includes a blank-body guard, decode-error mapping, envelope-error promotion
 * and a transport-error map.
 */
internal class ChecklistNetwork(private val client: HttpClient, private val json: Json) {

    suspend fun updateAsync(request: UpdateChecklistItemRequest): Result<ChecklistItemResponse> {
        val op = "update"
        // One key is made per call and reused for nothing else, so a caller that retries by
        // calling again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val raw: Result<ChecklistItemResponse> = try {
            // Resolved inside the try, so a configuration failure here is reported as
            // network_error by the final catch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(FEATURE_DOMAIN, "/update")
            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // A failed body read is passed through as-is.
            response.readCappedResponseBody(TAG, op).fold(
                onFailure = { Result.failure<ChecklistItemResponse>(it) },
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an error reply with an empty body
                        // still maps through apiErrorForErrorBody with its real status.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "$op: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status))
                        }
                        else ->
                            try {
                                val item = json.decodeFromString<ChecklistItemResponse>(body)
                                SeldaroLogger.d(TAG, "$op: success")
                                Result.success(item)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpStatus = status,
                                    ),
                                )
                            }
                    }
                },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than wrapped, so the coroutine still stops; this
            // catch must stay ahead of the Throwable catch.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // A successful HTTP reply can still carry an application-level error envelope; promote it
        // to a failure.
        return raw.failOnErrorEnvelope(TAG, op, ChecklistItemResponse::status) { it.message.takeIf(String::isNotBlank) }
    }

    companion object {
        private const val TAG = "ChecklistNetwork"
        /**
         * With "/update" appended, this gives the path /api/gathering/checklist/update.
         */
        private const val FEATURE_DOMAIN = "/api/gathering/checklist"

        /** The shared [ChecklistNetwork] from the core DI graph. */
        fun shared(): ChecklistNetwork = KoinPlatform.getKoin().get<ChecklistNetwork>()
    }
}
