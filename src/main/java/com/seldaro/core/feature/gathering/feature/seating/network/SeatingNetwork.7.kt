package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.RetrieveByEventIdRequest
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class SeatingNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        /**
         * Looks up Koin on every call; Koin must already be started.
         */
        fun shared(): SeatingNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Posts [request] to [path] under the seating API and decodes the reply. Failed body reads are
     * returned as they are; HTTP errors, blank or undecodable bodies and thrown exceptions become
     * [ApiError] failures. Cancellation is rethrown.
     */
    private suspend inline fun <reified Req : Any, reified Body : Any> post(
        path: String,
        request: Req,
        tag: String,
    ): Result<Body> {
        // One key per call, made before the request; calling this again sends a new key, so
        // repeated calls are not deduplicated by it.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            // Resolved inside the try, so a failure here ends up in the Throwable catch as
            // network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", path)

            val response =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // The body is read before the status check so error replies can feed
            // apiErrorForErrorBody; a failed read is returned as it is.
            val body = response.readCappedResponseBody("SeatingNetwork", tag).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SeatingNetwork", "$tag: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body is reported as empty_response, with its
            // status, rather than as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e("SeatingNetwork", "$tag: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    )
                )
            }
            return try {
                val decoded = json.decodeFromString<Body>(body)
                SeldaroLogger.d("SeatingNetwork", "$tag: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SeatingNetwork", "$tag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, "SeatingNetwork", tag))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch, which would otherwise take timeouts and report
            // them as ApiError.Network.
            SeldaroLogger.e("SeatingNetwork", "$tag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SeatingNetwork", "$tag I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Catches Errors as well as Exceptions, so any other failure becomes a network_error
            // result instead of propagating.
            SeldaroLogger.e("SeatingNetwork", "$tag failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /** Fetches the seating for an event via POST /event. */
    suspend fun byEventAsync(eventId: String): Result<SeatingResponse> =
        post<RetrieveByEventIdRequest, SeatingResponse>(
            "/event",
            RetrieveByEventIdRequest(eventId),
            "byEvent",
        ).failOnErrorEnvelope("SeatingNetwork", "byEvent", { it.status }, { it.message.takeUnless(String::isBlank) })
}
