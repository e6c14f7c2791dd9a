package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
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
        /**
         * Resolves from the global Koin container; get() throws if Koin is not started with
         * EmployeeNetwork registered.
         */
        fun shared(): EmployeeNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Creates an employee. Each call sends a freshly generated `Idempotency-Key` header.
     */
    suspend fun createEmployeeAsync(request: CreateEmployeeRequest): Result<CreateEmployeeResponse>  {
        // The key is made once per call, so a caller that retries by calling again sends a new
        // key, and the server cannot treat it as a repeat.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val response = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                    endPoint = "/api/workforce/employee/",
                    apiCode = "CREATE_EMPLOYEE"
                ),
                block = {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            )
            val statusCode = response.status.value
            // The body is read before the status check so error bodies can feed
            // apiErrorForErrorBody; a read failure is returned unchanged.
            val body = readCappedResponseBody(response, TAG, "createEmployee").getOrElse {
                return Result.failure(it)
            }
            // Checked before the blank test, so an empty error body still maps through
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createEmployee: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "createEmployee: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            // Kept separate so a 2xx body that fails to parse is reported as decode_error with its
            // status code, not as a network failure.
            try {
                val decoded = decoder.decodeFromString<CreateEmployeeResponse>(body)
                SeldaroLogger.d(TAG, "createEmployee: success")
                Result.success(decoded)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                SeldaroLogger.e(TAG, "createEmployee: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${exception.message}",
                        statusCode
                    )
                )
            }

        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Result failure;
            // it must stay ahead of the broader catches.
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, TAG, "createEmployee"))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "createEmployee timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    reason = exception.message ?: "Request timed out",
                    cause = exception
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(TAG, "createEmployee I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    reason = exception.message ?: "Network I/O error",
                    cause = exception
                )
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(TAG, "createEmployee failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    reason = exception.message ?: "Network request failed",
                    cause = exception
                )
            )
        }
    }
}
