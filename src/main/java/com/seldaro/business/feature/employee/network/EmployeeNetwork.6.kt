package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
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

class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {
    companion object {
        /** Shared process-wide instance resolved from the Koin graph. */
        fun shared(): EmployeeNetwork = SeldaroKoin.get<EmployeeNetwork>()
    }

    /**
     * Sends an employee update and maps the HTTP response, decoding failures and
     * network errors to a Result.
     */
    override suspend fun updateEmployeeAsync(request: UpdateEmployeeRequest): Result<UpdateEmployeeResponse> {
        // The key is created once per call, outside the try, so every send of this request carries
        // the same Idempotency-Key and the server can recognise repeats.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path = "/api/workforce/employee/", endpoint = "UPDATE_EMPLOYEE")
            val httpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            val bodyResult = httpResponse.readCappedResponseBody("EmployeeNetwork", "updateEmployee")
            // A body read failure returns at once, before the status check, even for error
            // responses.
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            // The body is read before this check so the error mapping can use the server's error
            // payload.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            // A 2xx with an empty or whitespace-only body is reported as "empty_response", not as
            // a decode error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCodeValue = "empty_response",
                        label = "Server returned empty response",
                        httpStatus = status,
                    )
                )
            }
            // The nested try keeps decode failures as Server errors that carry the HTTP status,
            // rather than letting them reach the outer catch-all and become Network errors.
            return try {
                val decoded = decoder.decodeFromString<UpdateEmployeeResponse>(bodyText)
                SeldaroLogger.d("EmployeeNetwork", "updateEmployee: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates instead of
                // becoming a failure Result.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        errorCodeValue = "decode_error",
                        label = "Response could not be decoded: ${e.message}",
                        httpStatus = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException("EmployeeNetwork", "updateEmployee"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    plainMessage = e.message ?: "Request timed out",
                    underlying = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCodeValue = "network_error",
                    label = e.message ?: "Network I/O error",
                    underlying = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCodeValue = "network_error",
                    label = e.message ?: "Network request failed",
                    underlying = e,
                )
            )
        }
    }

}
