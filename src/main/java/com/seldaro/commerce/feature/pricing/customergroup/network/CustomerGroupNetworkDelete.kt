/*
 * Sends a JSON delete request for one customer group and calls onResult once with the decoded
 * group, or with null for a blank body, a non-success status or a thrown error. Cancellation is
 * rethrown instead of being reported.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.serializer

private const val TAG = "CustomerGroupNetwork"

internal suspend fun deleteCustomerGroup(
    id: String,
    businessId: String,
    network: CustomerGroupNetwork,
    onResult: (CustomerGroup?) -> Unit,
) {
    // Set only after the body decodes, so an exception thrown by onResult itself is rethrown
    // instead of causing a second onResult(null) call in the catch.
    var delivered = false
    try {
        // The request is encoded to a JSON string up front and sent as a plain text body.
        val resp = seldaroClient.post(network.url("DELETE")) {
            contentType(ContentType.Application.Json)
            // Each call sends a new key from IdempotencyKey.fresh().
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(
                network.json.encodeToString(
                    DeleteCustomerGroupRequest.serializer(),
                    DeleteCustomerGroupRequest(id = id, businessId = businessId),
                ),
            )
        }

        val bodyText = resp.bodyAsText()
        // Blankness is checked before the status, so a blank error response takes this branch.
        if (bodyText.isBlank()) {
            SeldaroLogger.e(TAG, "delete: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d(TAG, "delete: success")
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e(TAG, "delete: HTTP ${resp.status.value}")
            onResult(null)
            return
        }

        onResult(
            network.json.decodeFromString(
                network.json.serializersModule.serializer<CustomerGroup?>(),
                bodyText,
            ).also { delivered = true },
        )
    } catch (t: Throwable) {
        if (t is CancellationException || delivered) throw t
        SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
        onResult(null)
    }
}
