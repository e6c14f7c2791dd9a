package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    companion object {
        /**
         * Requires Koin to be started with this class registered.
         */
        fun shared(): ComputeMarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    // Posts the host list request and maps the response or any failure to a Result.
    override suspend fun listHostsAsync(request: ListHostsRequest): Result<ListHostsResponse> {
        val logTag = "ComputeMarketplaceNetwork"
        val method = "listHosts"
        // One key is generated per call and sent in the Idempotency-Key header, so every
        // invocation of this method is a distinct request to the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()

        return try {
            val client = getSeldaroClient()
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
            val httpResponse = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                this.method = HttpMethod.Post
            }.execute()
            val statusCode = httpResponse.status.value

            // The body is read before the status check so an error response's body can be passed
            // to apiErrorForErrorBody; a failed read returns its failure unchanged.
            val readResult = readCappedResponseBody(httpResponse, logTag, method)
            readResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = readResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A 2xx response with a blank body is reported as an empty_response server error
            // rather than as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = statusCode
                    )
                )
            }

            try {
                val payload = json.decodeFromString(ListHostsResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(payload)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (parseException: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${parseException.message}", parseException)
                Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${parseException.message}",
                        httpStatusCode = statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, logTag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }

}
