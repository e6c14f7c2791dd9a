package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class ChecklistNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        /** Shared instance from the Koin root scope. */
        fun shared(): ChecklistNetwork =
            KoinPlatform.getKoin().get<ChecklistNetwork>()
    }

    suspend fun deleteAsync(itemId: String): Result<ChecklistItemResponse> {
        val category = "ChecklistNetwork"
        val op = "delete"

        val payload = DeleteByIdRequest(itemId)
        // Created once per call, so a second deleteAsync for the same item sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()

        val rawResult: Result<ChecklistItemResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/gathering/checklist",
                "/delete"
            )

            val httpResponse: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(payload)
            }

            val status = httpResponse.status.value

            val rawBodyResult = httpResponse.readCappedResponseBody(category, op)
            // This return leaves deleteAsync itself, skipping the catches below, yet still passes
            // through the same envelope check as the final return.
            val rawBody = rawBodyResult.getOrElse { error ->
                return Result.failure<ChecklistItemResponse>(error)
                    .failOnErrorEnvelope(category, op, { it.status }, { it.message.takeIf(String::isNotBlank) })
            }

            when {
                // The status is checked before the blank-body case, so an error status with an
                // empty body goes to apiErrorForErrorBody, not empty_response.
                !httpResponse.status.isSuccess() -> {
                    SeldaroLogger.e(category, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(category, "$op: blank response body")
                    Result.failure(ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status
                    ))
                }
                else -> {
                    try {
                        val decoded = json.decodeFromString(
                            ChecklistItemResponse.serializer(),
                            rawBody
                        )
                        SeldaroLogger.d(category, "$op: success")
                        Result.success(decoded)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (decodeError: Exception) {
                        SeldaroLogger.e(category, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                        // Keeps the 2xx status so a body that fails to decode is told apart from a
                        // transport failure.
                        Result.failure(ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${decodeError.message}",
                            status
                        ))
                    }
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown before the broader catches, which would otherwise turn cancellation into a
            // failed Result.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, category, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(category, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(throwable = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(category, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(category, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // Success and failure results both pass through this check, with the item's status and its
        // message only when non-blank.
        return rawResult.failOnErrorEnvelope(category, op, { it.status }, { it.message.takeIf(String::isNotBlank) })
    }

}
