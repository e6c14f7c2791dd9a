package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Network client for bin assignments: creates a bin assignment, maps the HTTP
 * outcome to a Result, and provides the shared instance from Koin.
 */
class BinAssignmentNetwork: BaseNetwork(), IBinAssignmentNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): BinAssignmentNetwork {
            return SeldaroKoin.get<BinAssignmentNetwork>()
        }
    }

    override suspend fun createAsync(request: CreateBinAssignmentRequest
    ): Result<CreateBinAssignmentResponse> {

        // One key per call, sent with this request; calling createAsync again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()

        val tag = "BinAssignmentNetwork"
        val op = "create"

        return try {

            val client = seldaroClient

            val httpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "create")
            ) {
                contentType(ContentType.Application.Json)

                header(
                    "Idempotency-Key",
                    idempotencyKey
                )
                setBody(request)
            }

            val status = httpResponse.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns that failure from createAsync.
            val bodyText = httpResponse.readCappedResponseBody(tag, op)
                .getOrElse {
                    return Result.failure(it)
                }

            if (!httpResponse.status.isSuccess()) {

                SeldaroLogger.e(tag, "$op: HTTP error ($status)")

                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }

            // A 2xx with no body is reported as empty_response rather than as a decode error.
            if (bodyText.isBlank()) {

                SeldaroLogger.e(tag, "$op: blank response body")

                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = status
                    )
                )
            }

            // A 2xx body that fails to parse becomes decode_error, carrying the HTTP status.
            val decoded = try {

                json.decodeFromString<CreateBinAssignmentResponse>(
                    bodyText
                )

            } catch (e: CancellationException) {
                // Rethrown here too, because the catch of Exception just below would otherwise
                // turn cancellation into decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$op: 2xx body failed to decode: ${e.message}",
                    e
                )

                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatusCode = status
                    )
                )
            }

            SeldaroLogger.d(tag, "$op: success")

            Result.success(decoded)

        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; the Throwable catch below
            // would otherwise turn it into a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
