package com.seldaro.core.feature.education.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

/**
 * Posts class requests and maps every outcome to a Result, so callers get an ApiError rather than
 * an exception, except on cancellation.
 */
class EducationNetwork(private val client: HttpClient) : BaseNetwork(), IEducationNetwork {

    companion object {
        private const val LOGTAG = "EducationNetwork"
        private const val CLASS_ENDPOINT = "/api/class/"
        private const val CLASS_STUDENTS_SUB_ENDPOINT = "students"

        fun shared(): EducationNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun getClassStudentsAsync(request: ClassRequest): Result<ClassStudentsResponse> {
        // Fresh key per call, so the server can recognise a retried request
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "getClassStudents"
        val result: Result<ClassStudentsResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor(CLASS_ENDPOINT, CLASS_STUDENTS_SUB_ENDPOINT)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, LOGTAG, operation)
            val bodyError = bodyResult.exceptionOrNull()
            // A failed or oversized body read wins over the status code, since there is no body to
            // map.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(LOGTAG, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(LOGTAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<ClassStudentsResponse>(body)
                        SeldaroLogger.d(LOGTAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Cancellation during decoding must not be reported as decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOGTAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; it must stay ahead of the
            // Throwable catch, which would otherwise turn it into a failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOGTAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOGTAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOGTAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOGTAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Even a decoded 2xx response passes through here, using its own status and message
        // fields.
        return failOnErrorEnvelope(
            result,
            LOGTAG,
            operation,
            { it.status },
            { it.message },
        )
    }
}
