package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared(): TransferOrderNetwork = SeldaroKoin.get<TransferOrderNetwork>()
    }

    /**
     * POSTs [request] to the transfer-order create endpoint with a fresh idempotency key and
     * decodes the created order from the reply.
     */
    override suspend fun createAsync(
        request: CreateTransferOrderRequest
    ): Result<TransferOrderDetailResponse> {
        val tag = "TransferOrderNetwork"
        val action = "create"
        // Generated once per call, so calling createAsync again after a failure sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()

        val json: Json = getDecoder()

        return try {
            val client = seldaroClient
            val endpoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", action)

            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error replies can be mapped from their
            // text; a failed read returns its failure as is.
            val bodyText: String = response.readCappedResponseBody(tag = tag, action = action)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status = status, bodyText = bodyText))
            }

            // A 2xx reply with a blank body is still a failure, reported as a server error with
            // the reply's status.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = status))
            }
            return try {
                val result = json.decodeFromString<TransferOrderDetailResponse>(bodyText)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(result)
            } catch (decodeEx: CancellationException) {
                throw decodeEx
            } catch (decodeEx: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeEx.message}", statusCode = status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (status: io.ktor.client.plugins.ResponseException) {
            // Map a failed-response exception to an ApiError built from its response.
            Result.failure(apiErrorForResponseException(status, tag, action))
        } catch (timeout: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioEx: java.io.IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${ioEx.message}", ioEx)
            Result.failure(ApiError.Network(code = "network_error", message = ioEx.message ?: "Network I/O error", cause = ioEx))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
