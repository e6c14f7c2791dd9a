package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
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

import org.koin.mp.KoinPlatform

internal class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    val json = AppJson.json

    // Posts a variant group and maps the response or any failure to a Result.
    override suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse> {
        val log = "ProductVariantNetwork"
        val op = "createGroup"
        // Created before the try so one key is sent for this call; every call gets a fresh key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val path = "/api/inventory/variantGroup/"
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "CREATE_VARIANT_GROUP")
            val client = seldaroClient
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = statement.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned as is.
            val responseBody = readCappedResponseBody(statement, log, op).getOrElse {
                return Result.failure(it)
            }
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(log, "$op: HTTP error ($status)")
                val error = apiErrorForErrorBody(status, responseBody)
                return Result.failure(error)
            }
            // A 2xx with a blank body becomes "empty_response" instead of a decode failure.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(log, "$op: blank response body")
                val error = ApiError.Server(
                    "empty_response",
                    "Server returned empty response",
                    status
                )
                return Result.failure(error)
            }
            return try {
                val decoded = json.decodeFromString(CreateVariantGroupResponse.serializer(), responseBody)
                SeldaroLogger.d(log, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(log, "$op: 2xx body failed to decode: ${e.message}", e)
                val error = ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    status
                )
                Result.failure(error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            val error = apiErrorForResponseException(e, log, op)
            Result.failure(error)
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(log, "$op timed out: ${e.message}", e)
            val error = ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            Result.failure(error)
        } catch (e: IOException) {
            SeldaroLogger.e(log, "$op I/O error: ${e.message}", e)
            val error = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            )
            Result.failure(error)
        } catch (e: Throwable) {
            SeldaroLogger.e(log, "$op failed: ${e.message}", e)
            val error = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            )
            Result.failure(error)
        }
    }
}
