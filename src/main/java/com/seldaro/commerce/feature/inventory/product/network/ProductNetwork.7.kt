package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result.Companion.failure
import kotlin.Result.Companion.success

import org.koin.mp.KoinPlatform

class ProductNetwork : IProductNetwork {
    companion object {
        fun shared(): ProductNetwork = KoinPlatform.getKoin().get()
    }

    val json = AppJson.json

    /**
     * Every failure comes back as Result.failure; only CancellationException is rethrown.
     */
    override suspend fun deleteAsync(request: DeleteProductRequest?): Result<DeleteProductResponse> {
        val tag = "ProductNetwork"
        val operation = "delete"
        val json = this.json
        // One key per call, made before the request and sent as Idempotency-Key. A caller that
        // retries by calling again gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
            val response = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            // A failed capped read returns its own failure straight from the function, before the
            // status is checked.
            val responseBody = response.readCappedResponseBody(tag, operation).getOrElse {
                return failure(it)
            }

            // Checked before the blank test, so an error status with an empty body still goes
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = status,
                    )
                )
            }

            // Inner try keeps decode failures on a 2xx as a Server error with the real status,
            // instead of reaching the outer catch-all as network_error.
            try {
                val envelope: DeleteProductResponse = json.decodeFromString(responseBody)
                SeldaroLogger.d(tag, "$operation: success")
                success(envelope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

}
