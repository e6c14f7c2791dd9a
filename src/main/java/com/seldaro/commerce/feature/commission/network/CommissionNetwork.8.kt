package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlin.Result
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class CommissionNetwork : ICommissionNetwork {

    companion object {
        /**
         * Returns the shared instance registered in Koin's root scope.
         */
        fun shared(): CommissionNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    override suspend fun retrieveEarningsAsync(
        request: RetrieveCommissionEarningsRequest
    ): Result<RetrieveCommissionEarningsResponse> {
        // Created once per call, outside the try, so every invocation sends a new key. A caller
        // that retries by calling this method again does not reuse the earlier key.
        val _idempotencyKey = IdempotencyKey.fresh()
        val _tag = "CommissionNetwork"
        val _path = "retrieveEarnings"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "RETRIEVE_COMMISSION_EARNINGS")

            val httpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)

                // Fresh idempotency key for this call, set before the body.
                header("Idempotency-Key", _idempotencyKey)

                setBody(request)
            }
            val responseCode = httpResponse.status.value
            // The body is read before the status check so that error responses can still be passed
            // to apiErrorForErrorBody. A failed or over-cap read returns that failure as is.
            val body = httpResponse.readCappedResponseBody(_tag, _path)
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(_tag, "$_path: HTTP error ($responseCode)")
                return Result.failure(apiErrorForErrorBody(responseCode, body))
            }

            // Treat a blank 2xx body as a structured error rather than throwing.
            if (body.isBlank()) {
                SeldaroLogger.e(_tag, "$_path: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = responseCode,
                    )
                )
            }

            // A 2xx body that does not match the response schema becomes ApiError.Server with the
            // real HTTP status, not a network error.
            val result = try {
                json.decodeFromString(RetrieveCommissionEarningsResponse.serializer(), body)
            } catch (e: CancellationException) {
                // Without this rethrow, the generic Exception catch below would turn a cancelled
                // call into a "decode_error" failure.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(_tag, "$_path: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = responseCode,
                    )
                )
            }
            SeldaroLogger.d(_tag, "$_path: success")
            Result.success(result)
        } catch (e: CancellationException) {
            // Structured concurrency: a cancelled caller must propagate cancellation,
            // never be swallowed into a Result.failure.
            throw e
        } catch (e: ResponseException) {
            // Map the response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, _tag, _path))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch must stay above the
            // IOException one or timeouts would be reported as ApiError.Network.
            SeldaroLogger.e(_tag, "$_path timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Transport failure (connectivity / I-O).
            SeldaroLogger.e(_tag, "$_path I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any other failure: log and wrap as a network error.
            SeldaroLogger.e(_tag, "$_path failed: ${e.message}", e)
            // Catches Errors as well as Exceptions, so this method never throws except on
            // cancellation.
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
