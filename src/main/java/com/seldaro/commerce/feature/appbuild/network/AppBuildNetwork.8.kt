package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CancelBuildRequest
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

/**
 * Posts build-cancel requests and maps every outcome to a Result, failing with an ApiError instead
 * of throwing, except for coroutine cancellation.
 */
class AppBuildNetwork : IAppBuildNetwork {

    private val json: Json = AppJson.json

    companion object {
        /** Returns the shared [AppBuildNetwork] from Koin. */
        fun shared(): AppBuildNetwork = KoinPlatform.getKoin().get()
    }

    /** Requests cancellation of a build. Errors are mapped to [ApiError]. */
    override suspend fun cancelBuildAsync(
        releaseId: String,
        businessId: String,
    ): Result<AppReleaseResponse> {
        // Cancelling a build is a state-changing POST, so it carries a fresh idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val operation = "cancelBuild"
        return try {
            val request = CancelBuildRequest(releaseId, businessId)
            val response = seldaroClient.post(releaseUrl("CANCEL_BUILD")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CancelBuildRequest.serializer(), request))
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content; a failed capped read returns its own failure.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace body, such as a 204, cannot yield an
            // AppReleaseResponse, so it fails with the HTTP status kept.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<AppReleaseResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown ahead of the generic catch so a cancelled coroutine is not reported as
                // a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Must stay first; otherwise the Throwable catch below would turn cancellation into a
            // network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
