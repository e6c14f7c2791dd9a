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

class EducationNetwork(private val client: HttpClient = HttpClient()) : BaseNetwork(), IEducationNetwork {

    override suspend fun createGradeAsync(request: GradeRequest): Result<GradeResponse> {
        // One fresh key per call, sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "EducationNetwork"
        val endpointKey = "createGrade"
        return failOnErrorEnvelope(
            try {
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/grade/", "create")
                val response = client.post(endPoint) {
                    contentType(ContentType.Application.Json)
header("Idempotency-Key", key)
setBody(request)
                }
                val status = response.status.value
                val body = response.readCappedResponseBody(logTag, endpointKey)
                val bodyError = body.exceptionOrNull()
                // A failed body read wins over the status code, so an unreadable error response
                // surfaces the read failure, not the HTTP status.
                if (bodyError != null) {
                    Result.failure(bodyError)
                } else {
                    val raw = body.getOrThrow()
                    // Status is checked before blankness, so a non-2xx with an empty body still
                    // goes through apiErrorForErrorBody.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "$endpointKey: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        // 2xx with no body: there is nothing to decode, so report an
                        // empty response rather than a decode failure. Only reached for
                        // a 2xx; non-2xx bodies are handled by apiErrorForErrorBody above.
                        SeldaroLogger.e(logTag, "$endpointKey: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(GradeResponse.serializer(), raw)
                            SeldaroLogger.d(logTag, "$endpointKey: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(logTag, "$endpointKey: 2xx body failed to decode: ${e.message}", e)
                            // Decode failures keep the real 2xx status, separating them from
                            // transport errors, which carry no status.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown before the broader catches so coroutine cancellation propagates instead
                // of becoming a failed Result.
                throw e
            } catch (e: ResponseException) {
                Result.failure(e.apiErrorForResponseException(logTag, endpointKey))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$endpointKey timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$endpointKey I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(logTag, "$endpointKey failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            },
            logTag,
            endpointKey,
            selectStatus = { it.status },
            selectMessage = { it.message },
        )
    }

    companion object {
        /**
         * Resolved from Koin on every call; Koin throws if no EducationNetwork is registered.
         */
        fun shared(): EducationNetwork = KoinPlatform.getKoin().get<EducationNetwork>()
    }
}
