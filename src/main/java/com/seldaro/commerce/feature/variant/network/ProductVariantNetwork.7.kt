package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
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
import io.ktor.client.request.preparePost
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
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Raw transport. Returns [CreateProductVariantResponse] strictly.
 *
 * Non-2xx bodies are mapped to [ApiError] via [apiErrorForErrorBody]; 2xx bodies that fail
 * to decode are mapped to [ApiError.Server]. Coroutine cancellation (`CancellationException`)
 * is rethrown so structured concurrency keeps working.
 */
class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    override suspend fun createVariantAsync(request: CreateProductVariantRequest): Result<CreateProductVariantResponse> {
        // One key is generated per call, outside the try, so it is fixed for this request; a
        // caller retrying via a new call sends a different key.
        val idemKey: String = IdempotencyKey.fresh()

        val subTAG = "ProductVariantNetwork"
        val TAG = "createVariant"
        var reqNumber = 0

        try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "CREATE_VARIANT")

            val response: HttpResponse = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                // Idempotency key for the create call.
                header("Idempotency-Key", idemKey)
                setBody(request)
            }.execute()
            // This holds the HTTP status code and stays 0 if the request throws before a response
            // arrives.
            reqNumber = response.status.value

            val bodyResult = response.readCappedResponseBody(subTAG, TAG)
            // The capped read runs before the status check, so both error and success bodies are
            // size-limited, and a read failure is returned unchanged.
            bodyResult.onFailure{ return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(subTAG, "$TAG: HTTP error ($reqNumber)")
                return Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
            // A blank 2xx body, such as a 204, is reported as empty_response rather than left to
            // fail JSON decoding.
            if (body.isBlank()) {
                SeldaroLogger.e(subTAG, "$TAG: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value)
                )
            }
            return try {
                val resp: CreateProductVariantResponse = json.decodeFromString(body)
                SeldaroLogger.d(subTAG, "$TAG: success")
                Result.success(resp)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(subTAG, "$TAG: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = reqNumber
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, subTAG, TAG))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(subTAG, "$TAG timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(subTAG, "$TAG I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(subTAG, "$TAG failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}
