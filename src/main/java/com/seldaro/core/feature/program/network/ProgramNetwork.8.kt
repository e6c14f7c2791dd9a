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

/**
 * REST client for program endpoints; every call returns a Result and only coroutine cancellation
 * is thrown.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {
    override suspend fun getStepsAsync(
        programId: String,
        idempotencyKey: String?,
    ): Result<ProgramStepListResponse> {
        // A key passed by the caller is reused, so a retry carrying it is the same request to the
        // server; null mints a new one.
        val key = idempotencyKey ?: IdempotencyKey.fresh()
        return guardedRequest(
            serviceTag = "ProgramNetwork",
            operation = "loadSteps",
            requestOutcome = {
                seldaroClient.post(
                    url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/load"),
                    body = LoadProgramStepsRequest(programId),
                ) {
                    header("Idempotency-Key", key)
                }
            },
            decode = { body, status ->
                val decoder = decoder
                try {
                    val result = decoder.decodeFromString(ProgramStepListResponse.serializer(), body)
                    SeldaroLogger.d("ProgramNetwork", "loadSteps: success - programId=$programId")
                    Result.success(result)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, instead of becoming a
                    // decode_error failure.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "loadSteps: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    // The failure keeps the 2xx status, so callers can tell a bad payload from an
                    // HTTP error.
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = status,
                        ),
                    )
                }
            },
        ).failOnErrorEnvelope(
            logTag = "ProgramNetwork",
            operation = "loadSteps",
            status = { it.status },
            message = { it.message },
        )
    }

    override suspend fun saveStepsAsync(
        request: SaveStepsRequest,
    ): Result<ProgramStepListResponse> {
        // No caller key is accepted, so every call sends a new key and the server cannot treat two
        // calls as one.
        val key = IdempotencyKey.fresh()
        val decoder = decoder
        // Unlike the other calls, this one handles the request and its errors inline rather than
        // through guardedRequest.
        val outcome: Result<ProgramStepListResponse> = try {
            // The run block lets the early exits below return a failure with return@run while the
            // outer catches still cover the whole request.
            run {
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "steps/save"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val status = response.status.value
                // The body is read with a size cap; a read failure is returned as is.
                val body = readCappedResponseBody(response, "ProgramNetwork", "saveSteps")
                    .getOrElse { return@run Result.failure(it) }
                // The body is read before the status check so an error response can be mapped from
                // its body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ProgramNetwork", "saveSteps: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A blank 2xx body gets its own empty_response code instead of failing in the
                // decoder.
                if (body.isBlank()) {
                    SeldaroLogger.e("ProgramNetwork", "saveSteps: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = status,
                        ),
                    )
                }
                try {
                    val result = decoder.decodeFromString(ProgramStepListResponse.serializer(), body)
                    SeldaroLogger.d("ProgramNetwork", "saveSteps: success")
                    Result.success(result)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, instead of becoming a
                    // decode_error failure.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "saveSteps: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    // The failure keeps the 2xx status, so callers can tell a bad payload from an
                    // HTTP error.
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable branch, or cancellation would be reported as a
            // network_error failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ProgramNetwork", "saveSteps"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ProgramNetwork", "saveSteps failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        // A decoded 2xx result is still checked for an error envelope through its status and
        // message fields.
        return outcome.failOnErrorEnvelope(
            logTag = "ProgramNetwork",
            operation = "saveSteps",
            status = { it.status },
            message = { it.message },
        )
    }

    override suspend fun loadByFacilityAsync(
        idempotencyKey: String?,
    ): Result<ProgramListResponse> {
        // A key passed by the caller is reused, so a retry carrying it is the same request to the
        // server; null mints a new one.
        val key = idempotencyKey ?: IdempotencyKey.fresh()
        return guardedRequest(
            serviceTag = "ProgramNetwork",
            operation = "loadByFacility",
            requestOutcome = {
                seldaroClient.post(
                    url = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "search"),
                    body = ProgramSearchRequest(action = ProgramApiAction.LIST),
                ) {
                    header("Idempotency-Key", key)
                }
            },
            decode = { body, status ->
                val decoder = decoder
                try {
                    val result = decoder.decodeFromString(ProgramListResponse.serializer(), body)
                    SeldaroLogger.d("ProgramNetwork", "loadByFacility: success - ${result.programs.size} programs")
                    Result.success(result)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        "ProgramNetwork",
                        "loadByFacility: 2xx body failed to decode: ${e.message}",
                        e,
                    )
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = status,
                        ),
                    )
                }
            },
        ).failOnErrorEnvelope(
            logTag = "ProgramNetwork",
            operation = "loadByFacility",
            status = { it.status },
            message = { it.message },
        )
    }

    companion object {
        /**
         * The Koin-managed shared instance.
         */
        fun shared(): ProgramNetwork = KoinPlatform.getKoin().get()
    }
}
