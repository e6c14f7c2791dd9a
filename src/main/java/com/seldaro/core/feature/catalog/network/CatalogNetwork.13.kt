package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * The client defaults to the one registered in Koin; pass one in to avoid the container lookup.
 */
class CatalogNetwork(
    private val client: HttpClient = KoinPlatform.getKoin().get(),
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        /**
         * Resolve the shared network instance from the DI container.
         */
        fun shared(): CatalogNetwork = KoinPlatform.getKoin().get()
    }

    // region Private

    /** Internal domain entity instance'larini envelope olarak POST eder. idempotency üretir, decode eder. */
    private suspend inline fun <reified B> postEnvelope(
        jobName: String,
        name: String,
        request: B,
    ): Result<CatalogResponse> {
        // One key per postEnvelope call; calling again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: Result<CatalogResponse> = try {
            client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", name),
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { rawResponse ->
                val statusCode = rawResponse.status.value
                val bodyResult = readCappedResponseBody(
                    rawResponse,
                    "CatalogNetwork",
                    jobName,
                )

                // A body read failure returns before the status check, so an error status whose
                // body could not be read reports the read failure, not the HTTP error.
                val bodyText = bodyResult.getOrElse { return@let Result.failure<CatalogResponse>(it) }

                // The status is checked before blankness, so an empty non-2xx body still goes
                // through apiErrorForErrorBody.
                if (!rawResponse.status.isSuccess()) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: HTTP error ($statusCode)")
                    return@let Result.failure<CatalogResponse>(apiErrorForErrorBody(statusCode, bodyText))
                }

                // Only a 2xx reaches here, so a blank body becomes empty_response rather than a
                // decode error.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: blank response body")
                    return@let Result.failure<CatalogResponse>(
                        ApiError.Server(
                            code = "empty_response",
                            detail = "Server returned empty response",
                            httpStatus = statusCode,
                        ),
                    )
                }

                try {
                    Result.success(
                        decoder.decodeFromString<CatalogResponse>(bodyText).also {
                            SeldaroLogger.d("CatalogNetwork", "$jobName: success")
                        },
                    )
                } catch (cancellation: CancellationException) {
                    // Decoding can hit a cancellation too; rethrow it for the same reason as the
                    // outer catch.
                    throw cancellation
                } catch (error: Exception) {
                    SeldaroLogger.e("CatalogNetwork", "$jobName: 2xx body failed to decode: ${error.message}", error)
                    Result.failure<CatalogResponse>(
                        ApiError.Server(
                            code = "decode_error",
                            detail = "Response could not be decoded: ${error.message}",
                            httpStatus = statusCode,
                        ),
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrow so coroutine cancellation propagates instead of being folded into a Result
            // failure.
            throw cancellation
        } catch (error: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    error,
                    "CatalogNetwork",
                    jobName,
                ),
            )
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e("CatalogNetwork", "$jobName timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(detail = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e("CatalogNetwork", "$jobName I/O error: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", detail = error.message ?: "Network I/O error", cause = error))
        } catch (error: Throwable) {
            SeldaroLogger.e("CatalogNetwork", "$jobName failed: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", detail = error.message ?: "Network request failed", cause = error))
        }
        return response
    }

    /** Public route for a share token; URL-encodes the token path segment. */
    private fun publicRouteFor(shareToken: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/public/catalog/", shareToken.encodeURLPathPart())

    // endregion

}

// Lambdas used by the async wrappers; each yields no value.
private fun retrieveAsyncLambda1(response: RetrieveCatalogResponse): String? = null
private fun retrieveAsyncLambda2(response: RetrieveCatalogResponse): String? = null
private fun publicByTokenAsyncLambda1(response: PublicCatalogResponse): String? = null
private fun publicByTokenAsyncLambda2(response: PublicCatalogResponse): String? = null
