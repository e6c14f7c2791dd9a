package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class BinAssignmentNetwork() : BaseNetwork(), IBinAssignmentNetwork {
    private val json: Json = AppJson.json

    /** Shared instance */
    companion object {
        /** Returns the shared instance from the Koin root scope. */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()
    }

    /** Posts the request to the bin assignment endpoint and decodes the reply. */
    override suspend fun retrieveAsync(request: RetrieveBinAssignmentRequest): Result<RetrieveBinAssignmentResponse> {
        // A new key is made on each call, so repeating this call never reuses a key. The server
        // sees the same key only if this one request is resent.
        val idemKey: String = IdempotencyKey.fresh()
        // Logging: track lifecycle + errors.
        val tag = "BinAssignmentNetwork";
        val op = "retrieve"
        // Call the backend and map the result into a Result type.
        try {
            val client = getSeldaroClient()
            val path = "/api/bin-assignment/"
            val method = "get"
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor(path, method)
            val httpResponse: HttpResponse = client.post {
                this.url(url)
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = httpResponse.status
            // The body is read before the status check so that error replies can be mapped from
            // their body. If the capped read fails, that failure is returned as is.
            val bodyText = httpResponse.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // status check
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, bodyText))
            }
            // An empty 2xx reply gets its own empty_response error and is never passed to the
            // decoder.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status.value
                    )
                )
            }
            return try {
                val decoded = json.decodeFromString(RetrieveBinAssignmentResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
