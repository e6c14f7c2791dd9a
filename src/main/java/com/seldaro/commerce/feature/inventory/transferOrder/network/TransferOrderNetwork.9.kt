package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

import org.koin.mp.KoinPlatform

/**
 * Every call returns a Result and does not throw, except for cancellation.
 */
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        /**
         * Resolved from Koin on each call, so it fails unless the class has been registered first.
         */
        fun shared(): TransferOrderNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun listAsync(
        request: RetrieveTransferOrdersRequest
    ): Result<TransferOrdersResponse> {
        // A new key is generated on every call, so repeated listAsync calls are never deduplicated
        // against each other.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransferOrderNetwork"
        val operation = "list"
        return try {
            val response: HttpResponse = getSeldaroClient().post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. The getOrElse return exits listAsync directly with the read failure.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is reported as empty_response rather than left to fail as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // The inner try keeps decode failures on a 2xx response apart from transport errors:
            // they become decode_error with the real status, not network_error.
            try {
                val decoded = json.decodeFromString<TransferOrdersResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Unlike listAsync, the remaining calls delegate to executePost and pass the nullable request
     * through as the body.
     */
    override suspend fun retrieveAsync(
        request: RetrieveTransferOrderRequest?
    ): Result<TransferOrderResponse> =
        executePost(
            path = TransferOrderEndPoint.RETRIEVE,
            body = request,
            operation = "retrieve",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun retrieveItemsAsync(
        request: RetrieveTransferOrderItemsRequest?
    ): Result<TransferOrderItemsResponse> =
        executePost(
            path = TransferOrderEndPoint.RETRIEVE_ITEM,
            body = request,
            operation = "retrieveItems",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun retrieveShipmentsAsync(
        request: RetrieveTransferOrderShipmentsRequest?
    ): Result<TransferOrderShipmentsResponse> =
        executePost(
            path = TransferOrderEndPoint.RETRIEVE_SHIPMENTS,
            body = request,
            operation = "retrieveShipments",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun receiveShipmentAsync(
        request: ReceiveTransferOrderShipmentRequest?
    ): Result<ReceiveTransferOrderShipmentResponse> =
        executePost(
            path = TransferOrderEndPoint.RECEIVE_SHIPMENT,
            body = request,
            operation = "receiveShipment",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun updateShipmentAsync(
        request: UpdateTransferOrderShipmentRequest?
    ): Result<UpdateTransferOrderShipmentResponse> =
        executePost(
            path = TransferOrderEndPoint.UPDATE_SHIPMENT,
            body = request,
            operation = "updateShipment",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun retrieveShipmentItemsAsync(
        request: RetrieveTransferOrderShipmentItemsRequest?
    ): Result<TransferOrderShipmentItemsResponse> =
        executePost(
            path = TransferOrderEndPoint.RETRIEVE_SHIPMENT_ITEM,
            body = request,
            operation = "retrieveShipmentItems",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )

    override suspend fun retrieveShipmentTransportsAsync(
        request: RetrieveTransferOrderShipmentTransportsRequest?
    ): Result<TransferOrderShipmentTransportsResponse> =
        executePost(
            path = TransferOrderEndPoint.RETRIEVE_SHIPMENT_TRANSPORT,
            body = request,
            operation = "retrieveShipmentTransports",
            logTag = TransferOrderTag.TRANSFER_ORDER_NETWORK
        )
}
