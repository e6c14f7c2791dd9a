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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

internal class EducationNetwork(private val client: HttpClient) : BaseNetwork(), IEducationNetwork {

    companion object {
        // Resolves the instance owned by the Koin root scope; no separate cache is kept here.
        fun shared(): EducationNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun createExamAsync(request: CreateExamRequest): Result<ExamResponse> {
        // One key per createExamAsync call: anything that resends this same request carries the
        // same Idempotency-Key, while a new call always sends a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        val tag = "EducationNetwork"
        val call = "createExam"
        val result: Result<ExamResponse> = try {
            val response: HttpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/exam/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed or over-cap body read is passed through as the Result unchanged.
            readCappedResponseBody(response, tag, call).fold<Result<ExamResponse>, String>(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$call: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$call: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<ExamResponse>(body)
                            SeldaroLogger.d(tag, "$call: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$call: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, call))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$call timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$call I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$call failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx response is still checked for an error envelope using its status and
        // message fields.
        return result.failOnErrorEnvelope("EducationNetwork", "createExam", { it.status }, { it.message })
    }

}
