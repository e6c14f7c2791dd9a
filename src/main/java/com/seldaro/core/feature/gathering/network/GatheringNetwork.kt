package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class GatheringNetwork {
    private val json: Json = AppJson.json
    private val scope: CoroutineScope = gatheringCallbackScope("GatheringNetwork")
    private val injectedClient: HttpClient?

    constructor() {
        injectedClient = null
    }

    constructor(client: HttpClient) {
        injectedClient = client
    }

    companion object {
        private const val TAG = "GatheringNetwork"

        /** Shared instance resolved from the Koin root scope. */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get<GatheringNetwork>()
    }

    /**
     * An injected client takes precedence; otherwise the shared seldaroClient is used.
     */
    private fun getClient(): HttpClient {
        val client = injectedClient
        return client ?: seldaroClient
    }

    private fun route(route: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering", route)

    suspend fun createAsync(request: CreateGatheringRequest): Result<GatheringResponse> {
        // One key per call, made before the attempt; it is sent only when fresh() returns
        // non-null.
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "create"
        val result: Result<GatheringResponse> = try {
            // The labelled block lets each early return leave only the attempt, so every outcome
            // still reaches the envelope check at the end.
            run attempt@{
                val client = getClient()
                val url = route("/create")

                val httpResponse = client.request(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    idempotencyKey?.let { header("Idempotency-Key", it) }
                    setBody(request)
                }
                val status = httpResponse.status.value
                // A failed body read is passed on as it is.
                val responseBody = httpResponse.readCappedResponseBody(TAG, op)
                    .getOrElse { return@attempt Result.failure(it) }
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                // A 2xx with a blank body fails as empty_response instead of reaching the decoder.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                val decoded = try {
                    json.decodeFromString(GatheringResponse.serializer(), responseBody)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    return@attempt Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // A decoded 2xx can still carry an error envelope; its status and message turn it into a
        // failure here.
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

}
