package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class SeatingNetwork(
    private val client: HttpClient,
    private val json: Json
) {

    companion object {
        /** Shared instance from the Koin root scope. */
        fun shared(): SeatingNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(SeatingNetwork::class, null, null)
    }

    suspend fun assignAttendeeAsync(request: AssignAttendeeRequest): Result<SeatingResponse> {
        val tag = "SeatingNetwork"
        val opName = "assignAttendee"
        // One key per call, sent on this single request. A retry that calls this method again gets
        // a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val rawResult: Result<SeatingResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", "/assign")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            readCappedResponseBody(response, tag, opName).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                        Result.failure(apiErrorForErrorBody(httpStatus, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$opName: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = httpStatus
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<SeatingResponse>(body)
                            SeldaroLogger.d(tag, "$opName: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    statusCode = httpStatus
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // Turn a decoded error envelope into a failure.
        return rawResult.failOnErrorEnvelope(tag, opName, { it.status }, { it.message.takeUnless(String::isBlank) })
    }
}
