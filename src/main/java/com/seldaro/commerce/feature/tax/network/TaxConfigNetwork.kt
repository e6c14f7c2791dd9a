package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

/** Deletes a tax config by POSTing to the `DELETE` endpoint; [onResult] gets the decoded config, or null on failure. */
class TaxConfigNetwork : BaseSeldaroNetwork() {
    /**
     * Every failure path, including an error status, a blank body or a thrown exception, reports
     * null to onResult, so null never tells the caller why.
     */
    suspend fun delete(id: String, businessId: String, onResult: (TaxConfig?) -> Unit) = coroutineScope {
        try {
            val request = DeleteTaxConfigRequest(id, businessId)
            val idempotencyKey = IdempotencyKey.fresh()
            val endpoint = url("DELETE")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteTaxConfigRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            // The blank-body check runs before the status check, so an error status with an empty
            // body is logged as a missing payload.
            if (body.isBlank()) {
                SeldaroLogger.e("TaxConfigNetwork", "delete: null response or payload")
                onResult(null)
                return@coroutineScope
            }
            SeldaroLogger.d("TaxConfigNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TaxConfigNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }
            onResult(decodeTaxConfigEnvelope(body, "delete"))
        } catch (e: Throwable) {
            // Rethrow cancellation so the coroutine still cancels; everything else reports null.
            if (e is CancellationException) {
                throw e
            }
            SeldaroLogger.e("TaxConfigNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }
}
