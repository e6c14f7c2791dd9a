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

class EducationNetwork(private val client: HttpClient) : BaseNetwork(), IEducationNetwork {

    companion object {
        fun shared(): EducationNetwork = KoinPlatform.getKoin().get<EducationNetwork>()
    }

    // Posts the request and maps every failure to an ApiError result; cancellation is rethrown.
    override suspend fun getSchoolClassesAsync(request: SchoolRequest): Result<SchoolClassesResponse> {
        // A new key is generated on every call, so a repeated call is sent with a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val operation = "getSchoolClasses"
        val result: Result<SchoolClassesResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "classes")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val failure = bodyResult.exceptionOrNull()
            // A failed body read is returned as it is, before the status is checked, so an
            // unreadable error body never reaches apiErrorForErrorBody.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx responses are read first so that apiErrorForErrorBody can build the
                // error from the body text.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(SchoolClassesResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every result, success or failure, still goes through failOnErrorEnvelope, which is given
        // the response's status and message accessors.
        return failOnErrorEnvelope(
            result,
            "EducationNetwork",
            "getSchoolClasses",
            { it.status },
            { it.message },
        )
    }

}
