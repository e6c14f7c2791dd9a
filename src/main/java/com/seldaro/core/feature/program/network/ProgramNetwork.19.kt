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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Program REST client that returns each outcome as a Result instead of throwing, except when the
 * coroutine is cancelled.
 */
class ProgramNetwork : BaseNetwork(), IProgramNetwork {

    companion object {
        fun shared(): ProgramNetwork {
            // Touches the Koin holder before resolving from the root scope.
            SeldaroKoin
            return KoinPlatform.getKoin().get<ProgramNetwork>()
        }
    }

    /**
     * Posts the request to the enrollments endpoint and maps every failure to an ApiError.
     */
    override suspend fun enrollmentsAsync(request: ListEnrollmentsRequest): Result<ProgramEnrolledListResponse> {
        // A new key is made for each call, so two calls never share an Idempotency-Key.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "ProgramNetwork"
        val op = "enrollments"
        val result: Result<ProgramEnrolledListResponse> = try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/program/", "enrollments")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // If reading the body fails, that failure is returned as is.
            readCappedResponseBody(response, tag, op).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A 2xx reply with a blank body is never decoded. It becomes an
                        // empty_response error carrying the status.
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<ProgramEnrolledListResponse>(body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status
                                    )
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        // A non-2xx body is mapped by status and body text, not decoded as a
                        // success.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded success still goes through the envelope check, which reads its status and
        // message.
        return result.failOnErrorEnvelope("ProgramNetwork", "enrollments", { it.status }, { it.message })
    }

}
