package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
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

import org.koin.mp.KoinPlatform

class BusinessNetwork(
    private val client: HttpClient
) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /** Resolves the instance from the root Koin scope. */
        @Suppress("unused")
        fun shared(): BusinessNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    override suspend fun createAsync(request: CreateBusinessRequest): Result<CreateBusinessResponse> {
        val json = getDecoder()
        val tag = "BusinessNetwork"
        val operation = "create"
        return try {
            val response = client.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "CREATE_BUSINESS"))
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so calling createAsync again sends a
                // distinct request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content; a read failure returns early.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<CreateBusinessResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", rawCause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
