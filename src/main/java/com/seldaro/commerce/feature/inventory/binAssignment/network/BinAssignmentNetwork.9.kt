package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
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
 * Posts bin-assignment lookups to the REST API and turns every outcome into a Result, with
 * failures carried as ApiError values.
 */
class BinAssignmentNetwork() : BaseNetwork(), IBinAssignmentNetwork {

    private val json: Json = AppJson.json

    override suspend fun listByProductAsync(request: RetrieveBinAssignmentsByProductRequest?): Result<RetrieveBinAssignmentsResponse> {
        // A fresh key per call lets the server detect retried requests.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BinAssignmentNetwork"
        val operation = "listByProduct"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/bin-assignment/", "list-by-product")

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            val bodyTextResult = response.readCappedResponseBody(tag, operation)
            // The body is read before the status check so error responses can be mapped from their
            // text; a failed read ends the call here through a non-local return.
            bodyTextResult.onFailure { return Result.failure(it) }
            val bodyText = bodyTextResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(
                        statusCode,
                        bodyText
                    )
                )
            }

            // A 2xx reply with an empty or whitespace-only body is reported as empty_response
            // instead of being passed to the decoder.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            try {
                val responseObj = json.decodeFromString<RetrieveBinAssignmentsResponse>(bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(responseObj)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    companion object {
        /**
         * Resolved through Koin, so the class must be registered there before this is called.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get()
    }
}
