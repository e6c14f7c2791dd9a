package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ChecklistNetwork internal constructor(
    private val client: HttpClient,
    private val json: Json,
) {

    // ── Envelope helpers ───────────────────────────────────────────────────

    /** POST a typed body / decode a typed envelope; errors are mapped to [ApiError]. */
    private suspend inline fun <reified B, reified E> postEnvelope(route: String, method: String, body: B?): Result<E> {
        // One key is created per call, before the try, so everything sent within this call carries
        // the same Idempotency-Key value.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val code = response.status.value
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        return Result.failure(apiErrorForErrorBody(code, text))
                    }
                    if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = code))
                    }
                    try {
                        val decoded = json.decodeFromString<E>(text)
                        SeldaroLogger.d(TAG, "$method: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = code))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            apiErrorForResponseException(e, TAG, method).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
    private fun ChecklistListResponse.statusText() = status
    /**
     * A blank message becomes null.
     */
    private fun ChecklistListResponse.messageOrNull(): String? = message.ifBlank { null }

    companion object {
        private const val TAG = "ChecklistNetwork"

        /**
         * Process-wide shared instance, resolved from the Koin root scope.
         */
        fun shared(): ChecklistNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<ChecklistNetwork>()
    }
}
