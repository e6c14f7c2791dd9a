package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class BusinessNetwork (private val client: HttpClient) : BaseNetwork(), IBusinessNetwork {
    companion object {
        fun shared(): BusinessNetwork {
            return KoinPlatform.getKoin().get<BusinessNetwork>()
        }
    }

    override suspend fun updateAsync(request: UpdateBusinessRequest): Result<UpdateBusinessResponse> {
        val json = getDecoder()
        val tag = "BusinessNetwork"
        val operation = "update"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "UPDATE_BUSINESS")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                // A key is taken once per call, so calling updateAsync again sends a different key
                // and the server cannot match it to the earlier attempt.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read returns its own failure.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response rather than surfacing as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<UpdateBusinessResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            // Cancellation must reach the caller's coroutine.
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
