package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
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

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    companion object {
        fun shared(): EmployeeNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun findUserAsync(request: FindUserRequest): Result<FindUserResponse> {
        val tag = "EmployeeNetwork"
        val op = "findUser"
        // A new key is made for every call, so two separate lookups are never treated as the same
        // request.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/workforce/employee/",
                "FIND_USER"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error bodies can be mapped by
            // apiErrorForErrorBody; a failed capped read returns its own failure.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response rather than being handed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // Decode failures on a 2xx keep the HTTP status and become decode_error instead of
            // falling through to the network handlers.
            try {
                val parsed = json.decodeFromString(FindUserResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of being reported as a decode failure
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, op))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(message = error.message ?: "Request timed out", cause = error)
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network I/O error", error)
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network request failed", error)
            )
        }
    }
}
