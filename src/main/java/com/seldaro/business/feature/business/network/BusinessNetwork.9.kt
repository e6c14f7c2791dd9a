package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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

/**
 * Network access for businesses. The nearby-business lookup posts the
 * request to the store API, reads and decodes the response, and maps every
 * failure to a Result.
 */
class BusinessNetwork(private val client: HttpClient) : BaseNetwork(), IBusinessNetwork {

    /** Attempt to resolve a business by location. */
    override suspend fun findNearbyAsync(request: FindNearbyBusinessRequest): Result<FindBusinessResponse> {
        // Obtained outside the try, so a failure here throws instead of returning a Result.
        val decoder = getDecoder()
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "NEARBY_BUSINESS")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so non-2xx responses can be mapped from
            // their error body.
            val cappedBody = response.readCappedResponseBody(TAG, "findNearby")
            if (cappedBody.isFailure) {
                // isFailure guarantees exceptionOrNull() is non-null here.
                return Result.failure(cappedBody.exceptionOrNull()!!)
            }
            val rawOk = cappedBody.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findNearby: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawOk))
            }
            // A blank 2xx body is reported as empty_response rather than being handed to the
            // decoder.
            if (rawOk.isBlank()) {
                SeldaroLogger.e(TAG, "findNearby: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = code
                    )
                )
            }
            // Decoding has its own try so a malformed 2xx body keeps its HTTP status as
            // decode_error rather than falling to the outer network handlers.
            try {
                val decoded = decoder.decodeFromString(FindBusinessResponse.serializer(), rawOk)
                SeldaroLogger.d(TAG, "findNearby: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown for the same reason, since the inner Exception catch would otherwise
                // turn cancellation into a decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "findNearby: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = code
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of becoming a failed Result;
            // it must precede the Throwable catch, which would otherwise swallow it.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "findNearby"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "findNearby timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "findNearby I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "findNearby failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    companion object {
        /** Shared instance from the Koin root scope. */
        fun shared(): BusinessNetwork = SeldaroKoin.get<BusinessNetwork>()

        private const val TAG = "BusinessNetwork"
    }
}
