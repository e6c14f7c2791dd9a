/*
 * Sends a force-update check as a JSON POST and turns each outcome except coroutine cancellation
 * into a Result: a decoded ForceUpdateCheckResponse for a 2xx reply with a non-blank body, and an
 * ApiError otherwise. checkAsync reads the body through a size-capped reader first, then sorts
 * failures by status, empty body, decode error or thrown exception type. Callers get an instance
 * from Koin through shared().
 */
package com.seldaro.core.forceupdate

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Seldaro Force Update — network facade. Posts the check request to the
 * force-update endpoint and decodes the response.
 */
class ForceUpdateNetwork : BaseNetwork() {

    suspend fun checkAsync(request: ForceUpdateCheckRequest): Result<ForceUpdateCheckResponse> {
        val tag = "ForceUpdateNetwork"
        val name = "check"
        val decoder = decoder
        return try {
            val client = seldaroClient
            // The URL comes from the configured REST base, combined with the force-update path and
            // the "check" action.
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/force-update/", "check")
            val res: HttpResponse =
                client.post {
                    method = HttpMethod.Post
                    url(url); contentType(ContentType.Application.Json)
                    setBody(request)
                }

            val code = res.status.value
            // The body is read before the status check so that error replies can be mapped from
            // their body as well. A failed read is returned as it is, with no logging here.
            val bodyResult = readCappedResponseBody(res, tag, name)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!res.status.isSuccess()) {
                SeldaroLogger.e(tag, "$name: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx reply with an empty or whitespace-only body, such as a 204, becomes an
            // "empty_response" server error that keeps the status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$name: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    )
                )
            }
            // This inner try keeps malformed 2xx JSON apart from transport failures. Such JSON
            // becomes a "decode_error" Server error, not a Network one.
            try {
                val data = decoder.decodeFromString<ForceUpdateCheckResponse>(body)
                SeldaroLogger.d(tag, "$name: success")
                Result.success(data)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$name: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        code,
                    )
                )
            }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) {
            // The shared helper maps status-bearing exceptions thrown by the client, and that
            // mapping does its own logging.
            Result.failure(apiErrorForResponseException(e, tag, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container, so a ForceUpdateNetwork definition
         * must be registered before this call.
         */
        fun shared(): ForceUpdateNetwork = KoinPlatform.getKoin().get()
    }
}
