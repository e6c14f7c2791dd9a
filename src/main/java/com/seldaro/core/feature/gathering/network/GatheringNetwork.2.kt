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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Network client for the gathering endpoints.
 */
public class GatheringNetwork(
    private val json: Json,
) {
    public companion object {
        /** Resolves the shared instance from the Koin root scope. */
        public fun shared(): GatheringNetwork {
            // Referencing the object runs its initializer before the Koin lookup below.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Update a gathering.
     *
     * POST to the `/update` route.
     *
     * @param request the update payload
     * @return the decoded [GatheringResponse], or a failure carrying an [ApiError]
     */
    public suspend fun updateAsync(request: UpdateGatheringRequest): Result<GatheringResponse> {
        // Fresh Idempotency-Key for this mutating call.
        val idempotencyKey = IdempotencyKey.fresh()
        // The key is created once per call, outside the try, so every outcome below belongs to one
        // key.
        return try {
            val response: HttpResponse = getClient().post(route("/update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // Bounded body read; a failed read is passed on as the call's failure.
            val body = response.readCappedResponseBody("GatheringNetwork", "update")

            body.fold(
                onSuccess = { raw ->
                    if (response.status.isSuccess()) {
                        // A 2xx with a blank body counts as a failure rather than being handed to
                        // the decoder.
                        if (raw.isBlank()) {
                            SeldaroLogger.e("GatheringNetwork", "update: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    status = status,
                                )
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString(GatheringResponse.serializer(), raw)
                                SeldaroLogger.d("GatheringNetwork", "update: success")
                                Result.success(decoded)
                            } catch (ce: CancellationException) {
                                // Cancellation must be rethrown, or the catch below would turn a
                                // cancelled coroutine into a decode failure.
                                throw ce
                            } catch (e: Exception) {
                                SeldaroLogger.e("GatheringNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        status = status,
                                    )
                                )
                            }
                        }
                    } else {
                        // HTTP error — the (capped) body is used to extract the server code/message.
                        SeldaroLogger.e("GatheringNetwork", "update: HTTP error ($status)")
                        // Non-2xx responses that were not thrown are mapped from their capped body
                        // text.
                        Result.failure(apiErrorForErrorBody(status, raw))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown before the catch-all so coroutine cancellation still propagates instead of
            // becoming a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException("GatheringNetwork", "update"))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor this exception is an IOException, so this catch must stay ahead of the
            // IOException one to keep timeouts distinct.
            SeldaroLogger.e("GatheringNetwork", "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (t: Throwable) {
            // Anything else, including errors from building the request, is reported as a network
            // failure rather than thrown.
            SeldaroLogger.e("GatheringNetwork", "update failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"))
        }
            .failOnErrorEnvelope(
                "GatheringNetwork",
                "update",
                { it.status },
                { it.message },
            )
    }
}
