/*
 * Posts an accept action for a business connection as JSON to the store REST endpoint, with a key
 * from IdempotencyKey.fresh() taken once per call, and reports at most one result through
 * onResult. A blank body or a non-success status gives null; otherwise the body is decoded. Any
 * failure other than coroutine cancellation is logged and also gives null.
 */
package com.seldaro.business.feature.businessConnection.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionRequest
import com.seldaro.core.feature.business.connection.network.BusinessConnectionActionResponse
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

internal suspend fun BusinessConnectionNetwork.sendAccept(
    onResult: (BusinessConnectionActionResponse?) -> Unit,
    request: BusinessConnectionActionRequest?
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/store/",
        "ACCEPT_BUSINESS_CONNECTION"
    )
    // Set before every onResult call so that, if the callback itself throws, the catch block does
    // not invoke it a second time.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val text = response.bodyAsText()
        // Checked before the status, so an empty error response yields null without the HTTP code
        // being logged.
        if (text.isBlank()) {
            delivered = true
            onResult(null)
            return
        }
        SeldaroLogger.d("BusinessConnectionNetwork", "[accept] response received, ${text.length} bytes")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("BusinessConnectionNetwork", "accept: HTTP ${response.status.value}")
            delivered = true
            onResult(null)
            return
        }
        val decoded = json.decodeFromString<BusinessConnectionActionResponse?>(text)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation propagates, and in that case onResult is never
        // called.
        if (e is CancellationException) throw e
        SeldaroLogger.e("BusinessConnectionNetwork", "accept failed", e)
        if (!delivered) onResult(null)
    }
}
