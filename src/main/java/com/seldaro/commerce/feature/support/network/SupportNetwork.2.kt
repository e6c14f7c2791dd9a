package com.seldaro.commerce.feature.support.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException

class SupportNetwork : ISupportNetwork {
    companion object {
        private const val TAG = "SupportNetwork"
        fun shared(): SupportNetwork = SeldaroKoin.get()
        /**
         * For example, "create" becomes "tickets/create".
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    val json: Json = AppJson.json

    override suspend fun createTicketAsync(request: CreateSupportTicketRequest): Result<SupportTicketResponse> {
        val op = "createTicket"
        val requestUrl = url("create")
        val wire = request.toWire()
        // One key per call: any attempt this call sends carries it, and each new call gets a fresh
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            // A failed body read returns straight out of the function, but still passes through
            // mapTicketEnvelope like every other outcome.
            val body = bodyResult.getOrElse { return Result.failure<JsonObject>(it).mapTicketEnvelope(op) }

            // Status is checked before blankness, so an error with an empty body is reported as an
            // HTTP error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                Result.failure<JsonObject>(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                Result.failure<JsonObject>(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            } else {
                try {
                    val decoded = json.decodeFromString<JsonObject>(body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure<JsonObject>(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the broad catches below, or cancellation would turn into a
            // failure result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every outcome except cancellation reaches the caller through mapTicketEnvelope.
        return result.mapTicketEnvelope("createTicket")
    }
}
