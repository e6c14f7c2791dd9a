package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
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

import kotlinx.serialization.json.Json

/**
 * [IProductNetwork] implementation using Ktor.
 */
class ProductNetwork : IProductNetwork {
    companion object { fun shared(): ProductNetwork = SeldaroKoin.get() }

    val json: Json = AppJson.json

    override suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<BacklistProductResponse> {
        // Each call sends a fresh Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val svc  = "ProductNetwork"
        val mSig = "blacklist"

        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so non-2xx replies can be mapped from their
            // error body; a failed read is returned as is.
            val body = readCappedResponseBody(response, svc, mSig).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(svc, "$mSig: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is a server fault, not a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(svc, "$mSig: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try so a bad 2xx body reports "decode_error" with the HTTP
            // status instead of reaching the outer catch-all as a network error.
            try {
                val decoded = json.decodeFromString<BacklistProductResponse>(body)
                SeldaroLogger.d(svc, "$mSig: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(svc, "$mSig: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, svc, mSig))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(svc, "$mSig timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(svc, "$mSig I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(svc, "$mSig failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
