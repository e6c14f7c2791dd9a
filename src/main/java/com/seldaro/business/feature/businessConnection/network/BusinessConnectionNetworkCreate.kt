/*
 * Sends a create-business-connection request as JSON to the store REST endpoint, with a key from
 * IdempotencyKey.fresh() taken once per call, and passes the decoded response or null to onResult.
 * Blank bodies and non-success statuses produce null. Any thrown failure other than cancellation
 * is logged and also produces null.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionCreateResponse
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

internal suspend fun BusinessConnectionNetwork.sendCreate(
    onResult: (BusinessConnectionCreateResponse?) -> Unit,
    request: BusinessConnectionCreateRequest?
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/store/",
        "CREATE_BUSINESS_CONNECTION"
    )
    // Becomes true only just before the decoded result is handed over, so the catch block skips
    // its fallback callback only once the decoded onResult call has been reached.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (text.isBlank()) {
            onResult(null)
            return
        }
        SeldaroLogger.d("BusinessConnectionNetwork", "[create] response received, ${text.length} bytes")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("BusinessConnectionNetwork", "create: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding to a nullable type lets a JSON null body arrive as null, while malformed JSON
        // throws and is answered by onResult(null) in the catch block.
        val decoded = json.decodeFromString<BusinessConnectionCreateResponse?>(text)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("BusinessConnectionNetwork", "create failed", e)
        if (!delivered) onResult(null)
    }
}
