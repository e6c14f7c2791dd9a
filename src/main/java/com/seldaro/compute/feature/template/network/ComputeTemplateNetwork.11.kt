package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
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

// Compute template network: the companion lookup and the review-template
// request, which builds the call, reads the reply and maps failures to results.
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Resolved from Koin on each call, so the instance and its lifetime depend on the Koin
     * binding.
     */
    companion object {
        fun shared(): ComputeTemplateNetwork =
            SeldaroKoin.get()
    }

    override suspend fun reviewTemplateAsync(
        request: ReviewComputeTemplateRequest
    ): Result<RetrieveComputeTemplateResponse> {
        // One fresh key per reviewTemplateAsync call, made before the request, so a new call never
        // reuses an earlier call's key.
        val idempotencyKey = IdempotencyKey.fresh()
        val klass = "ComputeTemplateNetwork"
        val operation = "reviewTemplate"
        val json = decoder
        // runCatching yields Result<Result<...>>; the fold unwraps it, passing inner results
        // through and mapping thrown errors to ApiError.
        return runCatching {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/review"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so non-2xx replies can be mapped from it. A
            // read failure returns its cause unchanged, since the fold below passes inner results
            // through without mapping.
            val body = response.readCappedResponseBody(klass, operation).getOrElse { cause ->
                return@runCatching Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(klass, "$operation: HTTP error ($statusCode)")
                return@runCatching Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A 2xx reply with an empty or whitespace-only body is reported as empty_response
            // instead of reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(klass, "$operation: blank response body")
                return@runCatching Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        errorMessage = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            }

            try {
                val parsedResponse = json.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                SeldaroLogger.d(klass, "$operation: success")
                Result.success(parsedResponse)
            } catch (ece: CancellationException) {
                throw ece
            } catch (pe: Exception) {
                SeldaroLogger.e(klass, "$operation: 2xx body failed to decode: ${pe.message}", pe)
                Result.failure(ApiError.Server(
                    errorCode = "decode_error",
                    errorMessage = "Response could not be decoded: ${pe.message}",
                    statusCode = statusCode,
                ))
            }
        }.fold(
            onSuccess = { it },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is ResponseException -> Result.failure(apiErrorForResponseException(error, klass, operation))
                    is HttpRequestTimeoutException -> {
                        // Checked before the general IOException branch so a timeout is reported
                        // as Timeout.
                        SeldaroLogger.e(klass, "$operation timed out: ${error.message}", error)
                        Result.failure(ApiError.Timeout(cause = error, errorMessage = error.message ?: "Request timed out"))
                    }
                    is IOException -> {
                        SeldaroLogger.e(klass, "$operation I/O error: ${error.message}", error)
                        Result.failure(ApiError.Network(
                            errorCode = "network_error",
                            errorMessage = error.message ?: "Network I/O error",
                            cause = error,
                        ))
                    }
                    else -> {
                        SeldaroLogger.e(klass, "$operation failed: ${error.message}", error)
                        Result.failure(ApiError.Network(
                            errorCode = "network_error",
                            errorMessage = error.message ?: "Network request failed",
                            cause = error,
                        ))
                    }
                }
            })
    }
}
