package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

internal class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        /**
         * Resolves from the Koin root scope, so this class must be registered before the first
         * call.
         */
        fun shared(): ComputeTemplateNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeTemplateNetwork>()
    }

    override suspend fun listMarketplaceTemplatesAsync(request: ListMarketplaceComputeTemplatesRequest): Result<ListComputeTemplatesResponse> {
        val tag = "ComputeTemplateNetwork"
        val op = "listMarketplaceTemplates"
        // One fresh key per call, sent as the Idempotency-Key header so the server can recognise
        // duplicate deliveries of this one request.
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            val httpClient = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                baseUrl = "/api/compute",
                endPoint = "/templates/marketplace/list"
            )
            val response = httpClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so error responses can be turned into an
            // ApiError from their body; a failed read returns that failure as is.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            return if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            } else {
                try {
                    val decoded = decoder.decodeFromString<ListComputeTemplatesResponse>(body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = statusCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx responses that surface as exceptions
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one: in Ktor this timeout type is an
            // IOException, so otherwise timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Anything not matched above, including Errors, is reported as a network failure
            // rather than thrown.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}
