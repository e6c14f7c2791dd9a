package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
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

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

public class CommissionNetwork : ICommissionNetwork {
    val json: Json = AppJson.json

    companion object {
        fun shared(): CommissionNetwork {
            // Loads SeldaroKoin before resolving from the root scope.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun retrieveRulesAsync(
        request: RetrieveCommissionRulesRequest,
    ): Result<RetrieveCommissionRulesResponse> {
        val tag = "CommissionNetwork"
        val operation = "retrieveRules"
        // Created once, before the try, so every path of this call sends and logs against the same
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/commission/",
                "RETRIEVE_COMMISSION_RULES",
            )
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that non-2xx responses still have their
            // text for apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // Non-local return: a failed body read ends the whole call with that failure, before
            // the status is checked.
            val text = bodyResult.getOrElse { return Result.failure(it) }
            // Any non-2xx status, e.g. 404, is mapped from its status and body text, e.g. (404,
            // text), and the body is never decoded as the response DTO.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, text))
            } else {
                // A 2xx with an empty or whitespace-only body fails here rather than reaching the
                // decoder, and keeps the real status code.
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = status,
                        )
                    )
                } else {
                    // Cancellation is rethrown; any other decode failure
                    // becomes a typed Server error.
                    try {
                        val parsed = json.decodeFromString(
                            RetrieveCommissionRulesResponse.serializer(),
                            text,
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(parsed)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        // A 2xx body that does not decode into the response
                        // DTO is reported as a Server error.
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Re-throw so cancellation is not turned into a Result.failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    underlying = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    underlying = e,
                )
            )
        } catch (t: Throwable) {
            // Catch-all for anything not matched above, including Errors, reported as a generic
            // Network error; it must stay last so the narrower catches still apply.
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    underlying = t,
                )
            )
        }
    }

}
