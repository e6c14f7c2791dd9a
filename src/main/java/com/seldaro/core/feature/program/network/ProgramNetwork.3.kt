package com.seldaro.core.feature.program.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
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

import org.koin.mp.KoinPlatform

/**
 * Network layer for the "/api/program/" microservice.
 *
 *   - updateAsync  → POST /api/program/update
 *
 * Usage — resolve through Koin:
 *
 *   val network = ProgramNetwork.shared()
 *   val result  = network.updateAsync( UpdateProgramRequest( ... ) )
 *
 * Failures are returned as [ApiError] values inside the [Result];
 * only cancellation is rethrown.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    companion object {
        /**
         * Resolves through Koin on every call; Koin throws if no ProgramNetwork definition is
         * registered.
         */
        fun shared(): ProgramNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun updateAsync(request: UpdateProgramRequest?): Result<ProgramResponse> {
        val entity = "ProgramNetwork"
        val operation = "update"
        // One key per call, created before the request so the header carries it; separate calls
        // never share a key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val decoder = getDecoder()

        val result: Result<ProgramResponse> = try {
            val httpClient: HttpClient = getSeldaroClient()
            val restApiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "update")

            val httpResponse: HttpResponse = httpClient.post {
                method = HttpMethod.Post
                url(restApiEndPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = httpResponse.status.value
            // The capped read covers error bodies too; a failed read skips the status checks below
            // and returns that failure unchanged.
            val bodyResult = readCappedResponseBody(httpResponse, entity, operation)
            bodyResult.fold(
                onSuccess = { bodyText ->
                    if (!httpResponse.status.isSuccess()) {
                        // Status is checked before blankness, so a non-2xx with an empty body is
                        // reported as an HTTP error, not "empty_response".
                        SeldaroLogger.e(entity, "$operation: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, bodyText))
                    } else if (bodyText.isBlank()) {
                        SeldaroLogger.e(entity, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = httpCode,
                            ),
                        )
                    } else {
                        try {
                            val decoded: ProgramResponse = decoder.decodeFromString<ProgramResponse>(bodyText)
                            SeldaroLogger.d(entity, "$operation: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            // Same rule inside the decode block, whose generic catch would
                            // otherwise swallow cancellation.
                            throw ce
                        } catch (e: Exception) {
                            // The error carries only the decoder's message, never `bodyText`.
                            SeldaroLogger.e(entity, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = httpCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation propagates; the catch-all below would otherwise
            // turn it into an ordinary failure.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, entity = entity, operation = operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(entity, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(entity, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Any other throwable, Errors included, becomes ApiError.Network, so only cancellation
            // ever leaves this method as an exception.
            SeldaroLogger.e(entity, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }

        // Applied to successful decodes as well, passing the response's status and message fields
        // to the envelope check.
        return result.failOnErrorEnvelope(entity, operation, getStatus = { it.status }, getMessage = { it.message })
    }
}
