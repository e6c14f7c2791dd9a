package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

public class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): EmployeeNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieveAsync(request: FetchBusinessEmployeeRequest): Result<FetchEmployeeResponse> {
        val tag = "EmployeeNetwork"
        val operation = "retrieve"
        // Generated once per call, before the try, so every attempt made by this call carries the
        // same key, while separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_EMPLOYEE")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Capped read of the response body.
            val statusCode = response.status.value
            // The return inside getOrElse exits retrieveAsync itself, not just the lambda, so a
            // failed read short-circuits with its own error.
            val text = readCappedResponseBody(response, tag, operation).getOrElse {
                return Result.failure(it)
            }

            // Only a 2xx status counts as success; otherwise the body is
            // mapped to an error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }

            // Reject blank bodies explicitly.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = statusCode))
            }

            try {
                val decoded = decoder.decodeFromString(FetchEmployeeResponse.serializer(), text)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The status was 2xx here, so it is still reported as a Server error carrying that
                // status, not a Network error.
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = statusCode))
            }
        } catch (e: CancellationException) {
            // Must precede the broader catches below, or cancellation would be swallowed into a
            // failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
