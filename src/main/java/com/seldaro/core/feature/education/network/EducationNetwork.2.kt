package com.seldaro.core.feature.education.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class EducationNetwork(private val client: HttpClient) : BaseNetwork(), IEducationNetwork {

    /** Shared instance from Koin DI. */
    companion object {
        fun shared(): EducationNetwork = KoinPlatform.getKoin().get()
    }

    // Posts the request to the school-info endpoint and maps the response or failure to a Result.
    override suspend fun getSchoolInfoAsync(request: SchoolRequest?): Result<SchoolInfoResponse> {
        // Created once per call and before the try, so the header and any failure path belong to
        // the same key; a new call gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val networkName = "EducationNetwork"
        val parentName = "getSchoolInfo"
        val result: Result<SchoolInfoResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "info")
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response: HttpResponse = client.post(builder)
            val status = response.status.value
            val body = readCappedResponseBody(response, networkName, parentName)
            val bodyFailure = body.exceptionOrNull()
            // A failed or over-limit body read is returned unchanged, whatever the HTTP status.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val text = body.getOrThrow()
                if (response.status.isSuccess()) {
                    // Blank 2xx bodies fail as empty_response with the status, not as a decode
                    // error.
                    if (text.isBlank()) {
                        SeldaroLogger.e(networkName, "$parentName: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(SchoolInfoResponse.serializer(), text)
                            SeldaroLogger.d(networkName, "$parentName: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(networkName, "$parentName: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(networkName, "$parentName: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, networkName, parentName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(networkName, "$parentName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(networkName, "$parentName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(networkName, "$parentName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Even a decoded 2xx body passes through here and may still become a failure, judged by
        // its status and message fields.
        return failOnErrorEnvelope(result, "EducationNetwork", "getSchoolInfo", { it.status }, { it.message })
    }
}
