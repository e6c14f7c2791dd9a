package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.SetPasswordResponse
import com.seldaro.core.log.SeldaroLogger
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
import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {

    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must already be started
         * with an AuthNetwork binding or this call throws.
         */
        fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun setPasswordAsync(
        request: SetPasswordRequest,
    ): Result<SetPasswordResponse> {
        val tag = "AuthNetwork"
        val op = "setPassword"
        // One key per call, made before the request and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()

        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "SET_PASSWORD")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val body = readCappedResponseBody(response, tag, op)
            val bodyError = body.exceptionOrNull()
            // A failed capped read is returned as it is, before the status is looked at.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val payload = body.getOrThrow()
                // The status is checked before blankness, so a non-2xx reply with an empty body
                // goes to apiErrorForErrorBody, not empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${response.status.value})")
                    Result.failure(
                        apiErrorForErrorBody(response.status.value, payload)
                    )
                } else if (payload.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = response.status.value,
                        )
                    )
                } else {
                    try {
                        val parsed =
                            json.decodeFromString(
                                SetPasswordResponse.serializer(),
                                payload,
                            )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = response.status.value,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }
}
