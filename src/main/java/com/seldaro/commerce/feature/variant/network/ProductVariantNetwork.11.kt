package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    /**
     * Retrieves variant groups from the inventory REST endpoint and maps the
     * outcome, including failures, onto a [Result].
     */
    override suspend fun retrieveGroupsAsync(
        request: RetrieveVariantGroupRequest
    ): Result<RetrieveVariantGroupResponse> {
        // One key is made per call and sent as the Idempotency-Key header, so separate calls never
        // share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = TAG
        val operationName = "retrieveGroups"
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor(INVENTORY_API, ENDPOINT_RETRIEVE_VARIANT_GROUP)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be turned into an
            // ApiError from their body. A failed read returns that failure as is.
            val body = readCappedResponseBody(response, logTag, operationName)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operationName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body would fail to decode, so it is reported separately as
            // empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<RetrieveVariantGroupResponse>(body)
                SeldaroLogger.d(logTag, "$operationName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operationName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        private const val TAG = "ProductVariantNetwork"
        private const val INVENTORY_API = "/api/inventory/variantGroup/"
        private const val ENDPOINT_RETRIEVE_VARIANT_GROUP = "RETRIEVE_VARIANT_GROUP"

        /** Instance resolved from the Koin root scope. */
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }
}
