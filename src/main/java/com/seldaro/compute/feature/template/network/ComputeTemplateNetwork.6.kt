package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

class ComputeTemplateNetwork: BaseNetwork(), IComputeTemplateNetwork {
    companion object {
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun listTemplatesAsync(request: ListComputeTemplatesRequest?): Result<ListComputeTemplatesResponse> {
        val service = "ComputeTemplateNetwork"
        val key = "listTemplates"
        // One key per call, made outside the try, so every attempt in this call sends the same
        // key; calling again makes a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/list"
            )
            val response = client.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body too; a failed read returns from the whole function straight away.
            val bodyText = response
                .readCappedResponseBody(service, key)
                .getOrElse { cause -> return Result.failure(cause) }

            if (response.status.isSuccess()) {
                // A 2xx with a blank body counts as a server failure, keeping the HTTP status.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(service, "$key: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = this.decoder.decodeFromString<ListComputeTemplatesResponse>(bodyText)
                        SeldaroLogger.d(service, "$key: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Cancellation must propagate rather than be reported as a decode failure.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(service, "$key: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            } else {
                SeldaroLogger.e(service, "$key: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, bodyText))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx statuses the client throws rather than returns are mapped here.
            Result.failure(apiErrorForResponseException(e, service, key))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(service, "$key timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(service, "$key I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(service, "$key failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
