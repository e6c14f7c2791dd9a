package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.LanguageResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    companion object {
        fun shared(): AuthNetwork {
            // Resolved from the Koin container on each call rather than constructed here.
            return SeldaroKoin.get<AuthNetwork>()
        }
    }

    /**
     * Fetch available languages from the backend.
     *
     * Returns the typed [LanguageResponse] on success or an [ApiError] on failure.
     * Callers inspect [Result.isSuccess] to branch — there is no way to receive a silent
     * `null` for what was actually an error.
     *
     * @param request Optional request payload; a `null` request is sent as an empty body.
     * @return [Result] wrapping [LanguageResponse]
     */
    suspend fun retrieveLanguageAsync(request: LanguageRequest? = null): Result<LanguageResponse> {
        val path = "/api/auth/"
        val key = "RETRIEVE_ALL_LANGUAGE"
        val tag = "retrieveLanguage"

        return try {
            val resp = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, key)) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val status = resp.status.value
            // The body is read before the status check so that an error response's body can be
            // mapped into the returned ApiError.
            val bodyResult = resp.readCappedResponseBody(TAG, tag)
            // A failed read returns its own error at once, from the whole function, before status
            // or content is examined.
            val body = bodyResult.getOrElse { return Result.failure(it) }

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$tag: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is reported as a server error rather than handed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$tag: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = status),
                )
            }
            try {
                val decoded = decoder.decodeFromString(LanguageResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$tag: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation must escape this catch-all, or a cancelled coroutine would come
                // back as a decode_error failure.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$tag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broad catches below, so cancellation is the only exception that
            // leaves this function.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, tag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$tag timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$tag I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$tag failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
