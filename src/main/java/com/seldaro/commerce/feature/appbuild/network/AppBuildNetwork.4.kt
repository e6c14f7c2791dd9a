package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class AppBuildNetwork : IAppBuildNetwork {

    internal val json: Json = AppJson.json

    override suspend fun updateConfigAsync(
        request: UpdateAppBuildConfigRequest
    ): Result<AppBuildConfigResponse> {
        // One key per call, so every request this call sends carries the same Idempotency-Key,
        // while a separate call to this method gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "updateConfig"
        try {
            val response = seldaroClient.post(configUrl("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // On a read failure, this returns that failure from the whole function at once.
            val bodyText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (response.status.isSuccess()) {
                // A 2xx with a blank body cannot decode into AppBuildConfigResponse, so it is
                // reported as a server error that keeps the status.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                return try {
                    val decoded = json.decodeFromString(AppBuildConfigResponse.serializer(), bodyText)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (pe: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${pe.message}", pe)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${pe.message}",
                            status
                        )
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: io.ktor.client.plugins.ResponseException) {
            return Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${toe.message}", toe)
            return Result.failure(ApiError.Timeout(message = toe.message ?: "Request timed out", cause = toe))
        } catch (ioe: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            return Result.failure(ApiError.Network("network_error", ioe.message ?: "Network I/O error", ioe))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /** Resolves the shared instance from Koin's root scope. */
        fun shared(): AppBuildNetwork {
            SeldaroKoin // touches the Koin holder object before resolving
            return KoinPlatform.getKoin().get()
        }
    }
}
