package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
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

class EmployeeNetwork: BaseNetwork(), IEmployeeNetwork {

    companion object {
        fun shared(): EmployeeNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Never throws except on cancellation: every other outcome comes back as a Result, with
     * failures carried as ApiError.
     */
    override suspend fun retrieveForUserAsync(request: FetchEmployeeRequest): Result<FetchEmployeeResponse> {
        val logSubject = "EmployeeNetwork"
        val action = "retrieveForUser"

        // One idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder

        try {
            val api = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")

            val response = api.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            val resBody = readCappedResponseBody(response, logSubject, action)
            // The body is read before the status check so error responses can still be mapped from
            // their body. A failed capped read returns that failure as is.
            val body = resBody.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logSubject, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A blank 2xx body is reported as its own server error instead of being passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(logSubject, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            try {
                val decoded = decoder.decodeFromString<FetchEmployeeResponse>(body)
                SeldaroLogger.d(logSubject, "$action: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a
                // decode_error. It must stay ahead of the Exception catch.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logSubject, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable catch, or cancellation would be reported as
            // network_error.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, logSubject, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logSubject, "$action timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logSubject, "$action I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logSubject, "$action failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
