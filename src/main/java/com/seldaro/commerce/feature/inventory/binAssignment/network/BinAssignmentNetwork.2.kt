package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Bin assignment network client: the delete and retrieve calls
 * that post a request to the bin-assignment endpoint and decode its reply.
 */
class BinAssignmentNetwork : BaseNetwork(), IBinAssignmentNetwork {

    /**
     * Results arrive through onResult, not a return value. Every failure (blank body, non-2xx
     * status, transport or decode error) arrives as null, and cancellation ends the call without a
     * callback.
     */
    override suspend fun delete(
        request: DeleteBinAssignmentRequest,
        onResult: (DeleteBinAssignmentResponse?) -> Unit
    ) {
        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "delete")
            // A new key is made on each call, so two calls to delete are never treated as one
            // request.
            val idempotency = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            // The blank-body check runs before the status check, so an error status with an empty
            // body is logged as a missing payload, not by its code.
            if (responseText.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("BinAssignmentNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
            } else {
                // Decoding to a nullable type lets a JSON null body pass as a null result.
                // Malformed JSON throws, and the catch reports it as null.
                val result = getDecoder().decodeFromString<DeleteBinAssignmentResponse?>(responseText)
                onResult(result)
            }
        } catch (e: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveBinAssignmentRequest,
        onResult: (RetrieveBinAssignmentResponse?) -> Unit
    ) {
        try {
            // Retrieval also goes out as a POST, with the request in the body.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "get")
            val idempotency = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("BinAssignmentNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
            } else {
                val result = getDecoder().decodeFromString<RetrieveBinAssignmentResponse?>(responseText)
                onResult(result)
            }
        } catch (e: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Looks up the instance in Koin on every call and fails if no binding is registered.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()
    }
}
