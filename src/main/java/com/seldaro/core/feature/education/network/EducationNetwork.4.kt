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
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Concrete Education domain network wrapper.
 */
class EducationNetwork(
    private val client: HttpClient,
) : BaseNetwork(), IEducationNetwork {

    /**
     * Unlike the other calls here, this one sends no Idempotency-Key header.
     */
    override suspend fun frrReportAsync(request: FrrRequest): Result<BasicBaseResponse> =
        restCallPlainByteBody(
            inputBody = request,
            urlPath = Constants.EndPoints.FRR_ENDPOINT,
            method = HttpMethod.Post,
            client = client,
            decoder = decoder,
        )

    override suspend fun getSchoolStudentsAsync(request: SchoolRequest?): Result<SchoolStudentsResponse> {
        // A new key is made on each call, so two separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val opName = "getSchoolStudents"
        val result: Result<SchoolStudentsResponse> = try {
            // The endpoint is resolved on every call rather than cached.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "students")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, opName)
            val failure = bodyResult.exceptionOrNull()
            // A failed body read is returned as is, whatever the HTTP status was.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // The status is checked before the body is tested for blankness, so a non-2xx
                    // reply with an empty body still maps through apiErrorForErrorBody rather than
                    // empty_response.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$opName: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$opName: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    }
                    else -> try {
                        val decoded = json.decodeFromString<SchoolStudentsResponse>(body)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being turned into a failed Result; this
            // catch must stay above the Throwable catch-all, which would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every outcome goes through failOnErrorEnvelope, failures included, with the response's
        // code and message as the readers.
        return failOnErrorEnvelope(result, tag, opName, { it.code }, { it.message })
    }

    override suspend fun schoolWeeklyAlertsAsync(
        request: SchoolAlertsRequest?,
    ): Result<WeeklyAlertsResponse> =
        postCheckedWithIdempotency<SchoolAlertsRequest, WeeklyAlertsResponse>(
            inputBody = request,
            urlPath = Constants.EndPoints.GET_SCHOOL_GET_WEEKLY_ALERTS_ENDPOINT,
            client = client,
            decoder = decoder,
            opName = "schoolWeeklyAlerts",
            extraHeaders = emptyMap(),
            idempotencyKey = IdempotencyKey.fresh(),
            code = { it.code },
            message = { it.message },
        )

    override suspend fun getSchoolClassesAsync(
        request: SchoolRequest?,
    ): Result<SchoolClassesResponse> =
        postCheckedWithIdempotency<SchoolRequest, SchoolClassesResponse>(
            inputBody = request,
            urlPath = Constants.EndPoints.GET_SCHOOL_CLASSES_ENDPOINT,
            client = client,
            decoder = decoder,
            opName = "getSchoolClasses",
            extraHeaders = emptyMap(),
            idempotencyKey = IdempotencyKey.fresh(),
            code = { it.code },
            message = { it.message },
        )

    override suspend fun getAppVersionAsync(request: SchoolRequest?): Result<AppVersionResponse> =
        postCheckedWithIdempotency<SchoolRequest, AppVersionResponse>(
            inputBody = request,
            urlPath = Constants.EndPoints.GET_APP_VERSION,
            client = client,
            decoder = decoder,
            opName = "getAppVersion",
            extraHeaders = emptyMap(),
            idempotencyKey = IdempotencyKey.fresh(),
            code = { it.code },
            message = { it.message },
        )

    companion object {
        /** Resolve the shared singleton from Koin. */
        fun shared(): EducationNetwork = KoinPlatform.getKoin().get<EducationNetwork>()
    }
}
