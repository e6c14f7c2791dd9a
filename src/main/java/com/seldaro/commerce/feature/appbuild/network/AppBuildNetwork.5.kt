package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.DeleteAppBuildConfigRequest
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

class AppBuildNetwork : IAppBuildNetwork {

    companion object {
        fun shared(): AppBuildNetwork = SeldaroKoin.get()
    }

    private val json = AppJson.json

    override suspend fun deleteConfigAsync(
        id: String,
        businessId: String,
    ): Result<AppBuildConfigResponse> {
        // Generated once per call so a retried POST is recognised by the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "deleteConfig"
        return try {
            val request = DeleteAppBuildConfigRequest(id, businessId)
            // Deletion goes out as a POST with the id and business id in a JSON body, sent to the
            // config URL built for "DELETE".
            val response = seldaroClient.post(configUrl("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // The body is read before the status check so the success and error paths both use it;
            // a failed read is returned as is.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                // A blank 2xx body counts as a server error rather than being handed to the
                // decoder.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server(
                        "empty_response", "Server returned empty response", status
                    ))
                }
                try {
                    val parsed = json.decodeFromString(AppBuildConfigResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        "decode_error", "Response could not be decoded: ${e.message}", status
                    ))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            }
        } catch (e: CancellationException) {
            throw e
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

}
