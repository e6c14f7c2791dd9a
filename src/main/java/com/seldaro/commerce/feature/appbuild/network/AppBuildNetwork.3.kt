package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class AppBuildNetwork : IAppBuildNetwork {

    companion object {
        /** Shared instance resolved from Koin. */
        fun shared(): AppBuildNetwork = SeldaroKoin.get()
    }

    private val json: Json = AppJson.json

    override suspend fun createConfigAsync(
        request: CreateAppBuildConfigRequest,
    ): Result<AppBuildConfigResponse> {
        // The key is created once per call, so every call sends a new Idempotency-Key.
        val idem = IdempotencyKey.fresh()
        val endpoint = "AppBuildNetwork"
        val operation = "createConfig"
        return try {
            val client = seldaroClient
            val requestUrl = configUrl("CREATE")
            val response = client.post {
                method = HttpMethod.Post
                url(requestUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // A failed body read is returned as is, without further wrapping.
            val body = readCappedResponseBody(response, endpoint, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(endpoint, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body fails as "empty_response" rather than
            // reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(endpoint, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures on a 2xx keep the HTTP status in the "decode_error" result.
            try {
                val decoded = json.decodeFromString<AppBuildConfigResponse>(body)
                SeldaroLogger.d(endpoint, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(endpoint, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, endpoint, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(endpoint, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(endpoint, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(endpoint, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
