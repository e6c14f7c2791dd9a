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
import io.ktor.client.engine.HttpClientEngine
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

public class ProgramNetwork(
    engine: HttpClientEngine? = null,
) : BaseNetwork(engine = engine), IProgramNetwork {

    /**
     * Posts [request] to the program enroll endpoint and decodes the
     * `ProgramEnrollmentResponse` body into a Kotlin `Result`.
     */
    override suspend fun enrollAsync(
        request: ProgramIdRequest,
    ): Result<ProgramEnrollmentResponse> {
        // Enrollment is a state-mutating POST, so each call carries a fresh idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        val tag = "ProgramNetwork"
        val operation = "enroll"
        val failure: Result<ProgramEnrollmentResponse> = try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "enroll"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so an error in reading it wins over
            // any HTTP status, and a non-2xx body can still be mapped to an API error.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString(ProgramEnrollmentResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // This is rethrown here too, so a decode cancelled mid-way is not reported
                        // as a decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broader catches below, so a cancelled coroutine
            // stops instead of being turned into a failure Result.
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
        // Every outcome, including a decoded success, goes through failOnErrorEnvelope with the
        // response's status and message fields.
        return failure.failOnErrorEnvelope("ProgramNetwork", "enroll", { it.status }) { it.message }
    }

    public companion object {
        /** The instance registered in the Koin root scope. */
        public fun shared(): ProgramNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ProgramNetwork::class, null, null)
    }
}
