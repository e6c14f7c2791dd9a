package com.seldaro.core.feature.gathering.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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

class GatheringNetwork(
    private val json: Json,
) {

    companion object {
        /** Process-wide singleton. */
        fun shared(): GatheringNetwork = SeldaroKoin.get()

    }

    /**
     * Invite a co-organizer. Posts the request with a fresh idempotency key and maps the
     * outcome to a [Result]; failures carry a [com.seldaro.core.error.ApiError].
     */
    suspend fun inviteCoOrganizerAsync(request: InviteCoOrganizerRequest): Result<GatheringResponse> {
        // The key is made once per call, before the request, and is sent only when it is non-null.
        val key = IdempotencyKey.fresh()
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            // Path is resolved against the client's base route.
            val url = route("/coorganizers/invite")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                setBody(request)
            }
            val status = response.status.value
            // The body is read through a capped reader. If that read fails, its error is passed
            // through unchanged.
            readCappedResponseBody(response, "GatheringNetwork", "inviteCoOrganizer").fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A blank 2xx body cannot be decoded, so it is reported as a server error
                        // that keeps the HTTP status.
                        if (body.isBlank()) {
                            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<GatheringResponse>(body)
                                SeldaroLogger.d("GatheringNetwork", "inviteCoOrganizer: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(
                                    "GatheringNetwork",
                                    "inviteCoOrganizer: 2xx body failed to decode: ${e.message}",
                                    e,
                                )
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status,
                                    )
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer: HTTP error ($status)")
                        // A non-2xx status is mapped from the status code and the raw body.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "GatheringNetwork", "inviteCoOrganizer"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every outcome goes through this check, including a 2xx body that decoded successfully.
        // The lambdas pick the response's status and message fields.
        return failOnErrorEnvelope(
            result,
            "GatheringNetwork",
            "inviteCoOrganizer",
            { it.status },
            { it.message },
        )
    }

}
