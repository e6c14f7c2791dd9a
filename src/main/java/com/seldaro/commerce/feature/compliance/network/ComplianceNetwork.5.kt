package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

public class ComplianceNetwork : IComplianceNetwork {

    val json: Json = AppJson.json

    companion object {
        // Resolves the shared instance from the Koin root scope.
        fun shared(): ComplianceNetwork = KoinPlatform.getKoin().get<ComplianceNetwork>()
    }

    override suspend fun createExportAsync(request: CreateDataExportRequest): Result<CreateDataExportResponse> {
        val tag = "ComplianceNetwork"
        val op = "createExport"
        // One key per call, made outside the try, so this request carries a single key.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_EXPORT")
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check so error bodies can be mapped below; a
            // failed read is returned unchanged.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
            // A blank 2xx body gets its own code instead of falling through to a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = response.status.value
                    )
                )
            }

            // Decode failures are caught here so they become Server errors carrying the 2xx
            // status, not Network errors from the outer catch-all.
            return try {
                val data = json.decodeFromString<CreateDataExportResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            // Same rule for cancellation raised while sending or reading.
            throw e
        } catch (e: ResponseException) {
            apiErrorForResponseException(e, tag, op).let { return Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Anything not matched above is also reported as a Network error.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}
