package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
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
        fun shared(): ChecklistNetwork {
            // This fails unless ChecklistNetwork is registered with Koin.
            return KoinPlatform.getKoin().get<ChecklistNetwork>()
        }
    }

    suspend fun seedAsync(gatheringId: String): Result<ChecklistListResponse> {
        val requestBody = ChecklistSeedRequest(gatheringId)
        // One key per seedAsync call, shared by the single request below; calling seedAsync again
        // sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<ChecklistListResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                group = "/api/gathering/checklist",
                endpoint = "/seed"
            )
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(requestBody)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked, so a non-2xx error body can be passed
            // to apiErrorForErrorBody.
            val bodyResult = response.readCappedResponseBody("ChecklistNetwork", "seed")
            val bodyError = bodyResult.exceptionOrNull()

            if (bodyError != null) {
                // A body that could not be read is passed on as it is
                Result.failure(bodyError)
            } else {
                val responseBody = bodyResult.getOrThrow()

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ChecklistNetwork", "seed: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, responseBody))
                } else if (responseBody.isBlank()) {
                    SeldaroLogger.e("ChecklistNetwork", "seed: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<ChecklistListResponse>(responseBody)
                        SeldaroLogger.d("ChecklistNetwork", "seed: success")
                        Result.success(decoded)
                    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e("ChecklistNetwork", "seed: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = statusCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ChecklistNetwork", "seed"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ChecklistNetwork", "seed timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ChecklistNetwork", "seed I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ChecklistNetwork", "seed failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
        // All paths, including decoded 2xx responses, go through failOnErrorEnvelope using the
        // response's status and message.
        return result.failOnErrorEnvelope("ChecklistNetwork", "seed", { it.status }, { it.message })
    }
}
