package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

// Network client for bin assignment requests.
class BinAssignmentNetwork: BaseNetwork(),IBinAssignmentNetwork {

    private val json = AppJson.json
    companion object {
        /**
         * Resolves the instance from Koin, so it must be registered there before first use.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun updateAsync(request: UpdateBinAssignmentRequest): Result<UpdateBinAssignmentResponse> {
        val tag = "BinAssignmentNetwork"
        val action = "update"
        // The key is generated once per call, so each call to updateAsync sends a new
        // Idempotency-Key.
        val idKey = IdempotencyKey.fresh()

        return try {
            val http = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/",action)
            val response = http.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val statusCode = response.status.value
            when {
                response.status.isSuccess() -> {
                    // getOrElse returns from updateAsync itself, passing a body-read failure
                    // through unchanged.
                    val bodyText = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

                    // A blank 2xx body is reported as "empty_response" rather than reaching the
                    // decoder.
                    if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$action: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = statusCode
                            )
                        )
                    }

                    try {
                        val decoded: UpdateBinAssignmentResponse = json.decodeFromString(bodyText)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = statusCode
                            )
                        )
                    }
                }
                else -> {
                    // A non-2xx body is read before mapping, so apiErrorForErrorBody gets the
                    // server's error payload.
                    val bodyText = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
                    SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
