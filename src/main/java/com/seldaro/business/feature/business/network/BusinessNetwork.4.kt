package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Ktor-backed implementation of [IBusinessNetwork].
 */
class BusinessNetwork(
    private val client: HttpClient,
) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /** Root-scope Koin instance. */
        fun shared(): BusinessNetwork = SeldaroKoin.getKoin().get()
    }

    /**
     * Fetches a single business via `POST` to the `RETRIEVE_SINGLE_BUSINESS` endpoint.
     *
     * Failures are surfaced as a typed [ApiError]. Cancellation is always rethrown.
     */
    override suspend fun retrieveSingleBusinessAsync(
        request: RetrieveSingleBusinessRequest?,
    ): Result<RetrieveSingleBusinessResponse> {
        val json: Json = decoder
        val loggerTag = "BusinessNetwork"
        val methodName = "retrieveSingleBusiness"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_SINGLE_BUSINESS")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, loggerTag, methodName)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(loggerTag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A successful status with a blank body is reported as empty_response instead of
            // reaching the decoder and failing as decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(loggerTag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<RetrieveSingleBusinessResponse>(body)
                SeldaroLogger.d(loggerTag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(loggerTag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, loggerTag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(loggerTag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(loggerTag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(loggerTag, "$methodName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
