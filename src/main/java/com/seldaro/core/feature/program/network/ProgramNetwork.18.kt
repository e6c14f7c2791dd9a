package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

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

import kotlin.Result

import org.koin.mp.KoinPlatform

/**
 * Network client for the program endpoints. The leaderboard call posts the
 * request, reads the reply and turns the outcome, or any failure, into a Result.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    /** Process-wide instance, resolved from the Koin root scope. */
    companion object {
        fun shared(): ProgramNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /** Loads the program leaderboard. */
    override suspend fun leaderboardAsync(
        request: LeaderboardRequest,
    ): Result<ProgramLeaderboardResponse> {
        // One key per call, made before the request, so everything sent by this call carries the
        // same key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<ProgramLeaderboardResponse> = try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "leaderboard")
            val res = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = res.status.value
            val bodyResult = readCappedResponseBody(res, "ProgramNetwork", "leaderboard")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // A body that could not be read is passed on as the failure itself.
                Result.failure(readError)
            } else {
                // Cannot throw here, since the read error was checked just above.
                val body = bodyResult.getOrThrow()
                when {
                    res.status.isSuccess() -> {
                        // A 2xx with a blank body is a failure, not an empty success.
                        if (body.isBlank()) {
                            SeldaroLogger.e("ProgramNetwork", "leaderboard: blank response body")
                            Result.failure(
                                ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status),
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<ProgramLeaderboardResponse>(body)
                                SeldaroLogger.d("ProgramNetwork", "leaderboard: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e("ProgramNetwork", "leaderboard: 2xx body failed to decode: ${e.message}", e)
                                Result.failure<ProgramLeaderboardResponse>(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpStatus = status,
                                    ),
                                )
                            }
                        }
                    }
                    else -> {
                        SeldaroLogger.e("ProgramNetwork", "leaderboard: HTTP error ($status)")
                        // Non-2xx bodies are read in full so the error body can shape the
                        // ApiError.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ProgramNetwork", "leaderboard"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ProgramNetwork", "leaderboard failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
        // Every result passes through here, including decoded 2xx replies, with the response's own
        // status and message fields supplied to the envelope check.
        return result.failOnErrorEnvelope(
            service = "ProgramNetwork", method = "leaderboard",
            status = { it.status }, message = { it.message },
        )
    }
}
