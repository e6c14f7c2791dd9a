package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class BudgetNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        /**
         * This resolves from the global Koin container, so Koin must already be started.
         */
        fun shared(): BudgetNetwork {
            return KoinPlatform.getKoin().get<BudgetNetwork>()
        }
    }

    suspend fun setBudgetAsync(request: SetBudgetRequest): Result<BudgetResponse> {
        val tag = "BudgetNetwork"
        val op = "setBudget"
        // A new key is made on every call, so each call counts as a separate request to the
        // server. Only a resend inside this one call would reuse it.
        val key = IdempotencyKey.fresh()
        val result: Result<BudgetResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/gathering/budget",
                "/set"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(tag, op)
            val bodyError = body.exceptionOrNull()
            val raw = body.getOrDefault("")

            // A failed body read is reported first, even on a non-2xx status. In that case raw is
            // only the empty default and is never parsed.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                Result.failure(apiErrorForErrorBody(status, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status
                    )
                )
            } else {
                try {
                    val decoded = json.decodeFromString<BudgetResponse>(raw)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body can't be decoded is reported as a server error.
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            // Socket, DNS or connection failure.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort: any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // A decoded 2xx body is still checked for an error envelope. A blank message is passed on
        // as null.
        return result.failOnErrorEnvelope(
            tag,
            "setBudget",
            { it.status },
            { it.message.takeIf { m -> m.isNotBlank() } },
        )
    }
}
