package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Network layer for Program.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    companion object {
        private const val TAG = "ProgramNetwork"

        fun shared(): ProgramNetwork = SeldaroKoin.get()
    }

    // ---------- Submission Program ----------

    override suspend fun listSubmissionsAsync(
        request: ListSubmissionsRequest?,
    ): Result<ProgramSubmissionListResponse> {
        // One key per call, created before the request is built and sent as the Idempotency-Key
        // header; a caller that retries by calling again gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val responseDecoder: Json = getDecoder()
        val operation = "listSubmissions"
        val result: Result<ProgramSubmissionListResponse> = try {
            val client = seldaroClient
            val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "submissions/list")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read with a cap before the status is checked, and a read failure is
            // returned as it is, even for non-2xx responses.
            val bodyResult = readCappedResponseBody(response, TAG, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // The status is checked before blankness, so a non-2xx reply with an empty
                    // body still goes through apiErrorForErrorBody.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, body))
                    }
                    // A blank 2xx body becomes an empty_response error rather than a decode
                    // failure.
                    body.isBlank() -> {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", statusCode)
                        )
                    }
                    else -> try {
                        val decoded = responseDecoder.decodeFromString<ProgramSubmissionListResponse>(body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                statusCode,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx result still passes through failOnErrorEnvelope using the body's status;
        // the log shows count=0 when data is null.
        return result.failOnErrorEnvelope(
            tag             = TAG,
            operation       = "listSubmissions",
            statusCode      = { it.status },
            bodyDescription = { "count=${it.data?.size ?: 0}" },
        )
    }
}
