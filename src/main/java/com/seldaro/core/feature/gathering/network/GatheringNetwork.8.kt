package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.io.IOException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class GatheringNetwork(private val json: Json) {

    companion object {
        /**
         * Resolves from the global Koin container, so Koin must be started before this is called.
         */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Requests deletion of the gathering with the given id.
     */
    suspend fun deleteAsync(gatheringId: String): Result<Unit> {
        // The key is made once per call, so calling deleteAsync again sends a new key rather than
        // reusing this one.
        val requestId = IdempotencyKey.fresh()
        val tag = "GatheringNetwork"
        val op = "delete"
        // Every branch yields a Result; only cancellation escapes this block.
        val result: Result<GatheringAck> = try {
            val client = getClient()
            val url = route("/delete")
            val request = DeleteByIdRequest(gatheringId = gatheringId)

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status is checked so that error responses can be mapped
            // from their body; a read failure wins over the status code.
            val bodyResult = response.readCappedResponseBody(tag, op)
            val readError = bodyResult.exceptionOrNull()

            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            statusCode = code,
                        ),
                    )
                } else {
                    try {
                        // The ack is decoded only so its error envelope can be checked below; it
                        // is then dropped.
                        val ack = json.decodeFromString(GatheringAck.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(ack)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = code,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Structured concurrency: a cancelled caller must never observe a
            // Result — let the cancellation unwind the coroutine.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }

        // A successful response can still carry an error envelope; convert
        // those to a failed Result before returning.
        return result
            .failOnErrorEnvelope(tag, op, { it.error?.code }, { it.error?.message })
            .map { Unit }
    }

}
