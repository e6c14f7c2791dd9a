package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.GetReleasesRequest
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

import org.koin.mp.KoinPlatform

class AppBuildNetwork : IAppBuildNetwork {

    companion object {
        private const val TAG = "AppBuildNetwork"
        private const val GET_RELEASES = "getReleases"
        private const val ACTION_GET_RELEASES = "GET_RELEASES"

        /** Resolves the shared instance from the Koin root scope. */
        fun shared(): AppBuildNetwork {
            // Koin throws here if no AppBuildNetwork definition is registered in the root scope.
            return KoinPlatform.getKoin().scopeRegistry.rootScope
                .get(qualifier = null, parameters = null)
        }
    }

    private val json = AppJson.json

    override suspend fun getReleasesAsync(
        buildConfigId: String,
        businessId: String,
        limit: Int,
    ): Result<AppReleaseListResponse> {
        // One fresh key per call, so a caller that retries by calling again sends a different key
        // each time.
        val requestKey = IdempotencyKey.fresh()
        return try {
            val request = GetReleasesRequest(
                buildConfigId = buildConfigId,
                businessId    = businessId,
                limit         = limit,
            )
            val statement = seldaroClient.post(releaseUrl(ACTION_GET_RELEASES)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(json.encodeToString(GetReleasesRequest.serializer(), request))
            }
            val responseResult = readCappedResponseBody(statement, TAG, GET_RELEASES)
            // A failed body read is returned as it is, before the status is checked. An error
            // status whose body could not be read therefore surfaces as the read failure.
            responseResult.exceptionOrNull()?.let {
                return Result.failure(it)
            }
            val responseBody = responseResult.getOrThrow()
            val status = statement.status.value

            // Status is checked before blankness, so an error status with an empty body still goes
            // through apiErrorForErrorBody rather than becoming "empty_response".
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$GET_RELEASES: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            } else if (responseBody.isBlank()) {
                // Whitespace-only bodies count as blank and are reported with the 2xx status code.
                SeldaroLogger.e(TAG, "$GET_RELEASES: blank response body")
                Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        statusCode = status,
                    )
                )
            } else {
                try {
                    val releases = json.decodeFromString(AppReleaseListResponse.serializer(), responseBody)
                    SeldaroLogger.d(TAG, "$GET_RELEASES: success")
                    Result.success(releases)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$GET_RELEASES: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code       = "decode_error",
                            message    = "Response could not be decoded: ${e.message}",
                            statusCode = status,
                        )
                    )
                }
            }

        } catch (e: CancellationException) {
            // Propagate cancellation so structured concurrency works correctly.
            throw e

        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, GET_RELEASES))

        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$GET_RELEASES timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))

        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$GET_RELEASES I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))

        } catch (e: Throwable) {
            // Last resort, and it also catches Errors. Kotlin tries catch clauses in order, so
            // moving this one earlier would send timeouts and I/O errors here.
            SeldaroLogger.e(TAG, "$GET_RELEASES failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
