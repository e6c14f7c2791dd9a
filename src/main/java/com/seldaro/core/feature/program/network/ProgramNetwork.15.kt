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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ProgramNetwork : BaseNetwork(), IProgramNetwork {
    companion object {
        /** Resolved from the Koin root scope. */
        fun shared(): ProgramNetwork = KoinPlatform.getKoin().get<ProgramNetwork>()
    }

    override suspend fun saveUnlocksAsync(request: SaveUnlocksRequest?): Result<ProgramUnlockListResponse> {
        // One key is made per call, before the request, and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val className = "ProgramNetwork"
        val functionName = "saveUnlocks"
        val result: Result<ProgramUnlockListResponse> = try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "unlocks/save")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status is checked, so a non-2xx response still hands its
            // text to apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, className, functionName)
            val failure = bodyResult.exceptionOrNull()
            // A failed read is returned as it is and skips every status check below.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(className, "$functionName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(className, "$functionName: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProgramUnlockListResponse.serializer(), body)
                        SeldaroLogger.d(className, "$functionName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(className, "$functionName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, className, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(className, "$functionName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(className, "$functionName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(className, "$functionName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Turns a 2xx response whose envelope reports an error into a failure.
        return result.failOnErrorEnvelope(
            "ProgramNetwork",
            "saveUnlocks",
            { it.status },
            { it.message },
        )
    }
}
