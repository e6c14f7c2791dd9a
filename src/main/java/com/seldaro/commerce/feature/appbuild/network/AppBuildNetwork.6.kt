package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.RetrieveAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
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

public class AppBuildNetwork : IAppBuildNetwork {

    private val json: Json = AppJson.json

    public companion object {
        public fun shared(): AppBuildNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieveConfigsAsync(
        businessId: String,
        storeId: String,
    ): Result<AppBuildConfigListResponse> {
        // One key per call, sent once with the request; a second call gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "retrieveConfigs"
        return try {
            val url = configUrl("RETRIEVE")
            val request = RetrieveAppBuildConfigRequest(
                businessId = businessId,
                storeId = storeId,
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveAppBuildConfigRequest.serializer(), request))
            }
            // The status is kept for every failure path below, including decode errors on a 2xx.
            val status = response.status.value
            // A failed body read is passed through unchanged.
            val text = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A blank 2xx body is reported as empty_response instead of being handed to the
                // decoder.
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(
                            AppBuildConfigListResponse.serializer(),
                            text,
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // The raw body text is passed on so the error mapper can read the server's error
                // payload.
                Result.failure(apiErrorForErrorBody(status, text))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun triggerBuildAsync(request: TriggerBuildRequest): Result<AppReleaseListResponse> {
        return try {
            // A null result is turned into an IllegalStateException, which the catch below returns
            // as a failure.
            val response = triggerOrJoin(request)
                ?: error("triggerBuild: null response or payload")
            Result.success(response)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
            // Failures here carry the raw exception, not an ApiError mapping.
            Result.failure(e)
        }
    }

}
