package com.seldaro.communication.userplatformprofile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

import org.koin.mp.KoinPlatform

/**
 * Production [IUserPlatformProfileNetwork] — raw `/api/profile/platform/`
 * calls. Every failure is mapped to a [Result.failure] carrying an [ApiError].
 */
class UserPlatformProfileNetwork : BaseNetwork(), IUserPlatformProfileNetwork {

    override suspend fun createAsync(
        request: CreatePlatformProfileRequest,
    ): Result<PlatformProfileResponse> {
        // The op label only prefixes log lines. endpointKey selects the configured URL under the
        // shared base path.
        return postProfile(
            endpointKey = "CREATE_PLATFORM_PROFILE",
            request = request,
            op = "create",
        )
    }

    override suspend fun retrieveAsync(
        request: RetrievePlatformProfileRequest,
    ): Result<PlatformProfileResponse> {
        return postProfile(
            endpointKey = "RETRIEVE_PLATFORM_PROFILE",
            request = request,
            op = "retrieve",
        )
    }

    /**
     * Shared POST→decode→[Result] path used by both calls. Each request
     * carries a fresh `Idempotency-Key` header; the body is read via the
     * capped reader, HTTP errors go through [apiErrorForErrorBody] and the
     * exception legs through tagged [ApiError] values.
     */
    private suspend inline fun <reified Req : Any> postProfile(
        endpointKey: String,
        request: Req,
        op: String,
    ): Result<PlatformProfileResponse> {
        // Created once per call, outside the try, so every leg of this invocation shares one key,
        // while a repeat call to createAsync or retrieveAsync sends a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/profile/platform/", endpointKey)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses reach
            // apiErrorForErrorBody with their payload. The return exits postProfile itself, which
            // works because the lambda is inlined.
            val body = response.readCappedResponseBody(TAG, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is reported as empty_response with its real status, not as a
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                // Decode with the configured decoder and its serializersModule.
                val decoded: PlatformProfileResponse =
                    decoder.decodeFromString(PlatformProfileResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Never swallow coroutine cancellation as a failure result.
                throw e
            } catch (e: Exception) {
                // 2xx but un-decodable body → Server/decode_error with the actual HTTP code.
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is NOT a failure of this operation —
            // re-throw so structured concurrency works. Caught before the
            // broad leg below (CancellationException is a Throwable).
            throw e
        } catch (e: ResponseException) {
            // Placed ahead of the Throwable leg so HTTP-status exceptions get their own mapping,
            // tagged with this call's op.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this leg must stay above
            // the IOException leg or timeouts would be reported as network_error.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            // DNS/socket/TLS I/O failures.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(message = e.message ?: "Network I/O error", cause = e, code = "network_error"),
            )
        } catch (e: Throwable) {
            // Any other throw must NOT escape this method; report it as a network failure.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(message = e.message ?: "Network request failed", cause = e, code = "network_error"),
            )
        }
    }

    companion object {
        private const val TAG = "UserPlatformProfileNetwork"

        /**
         * Resolves the instance from Koin, so it throws if no definition is registered.
         */
        fun shared(): UserPlatformProfileNetwork = KoinPlatform.getKoin().get()
    }
}
