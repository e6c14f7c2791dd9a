package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

private const val TAG: String = "BinAssignmentNetwork"

public class BinAssignmentNetwork : BaseNetwork(), IBinAssignmentNetwork {
    public companion object {
        /**
         * Resolves the instance from the global Koin context, so Koin must be started before this
         * is called.
         */
        public fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()
    }

    private val json: Json = AppJson.json

    // Lists bin assignments for a location and maps HTTP, decode and
    // network failures to a failed Result.
    public override suspend fun listByLocationAsync(
        request: RetrieveBinAssignmentsByLocationRequest,
    ): Result<RetrieveBinAssignmentsResponse> {
        val method = "listByLocation"
        // One key per call; every invocation sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Stays 0 until a response arrives.
        var httpStatusCode = 0
        return try {
            val response: HttpResponse =
                seldaroClient.request(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/bin-assignment/",
                        "list-by-location",
                    ),
                ) {
                    this.method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            httpStatusCode = response.status.value

            // The body is read before the status check so error responses still pass their body to
            // apiErrorForErrorBody; a failed read returns at once.
            val bodyText =
                readCappedResponseBody(response, TAG, method).getOrElse {
                    return Result.failure(it)
                }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, bodyText))
            }

            // A blank 2xx body becomes an empty_response error rather than a decode_error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatusCode = httpStatusCode)
                )
            }

            val decoded =
                try {
                    json.decodeFromString<RetrieveBinAssignmentsResponse>(bodyText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatusCode = httpStatusCode)
                    )
                }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
