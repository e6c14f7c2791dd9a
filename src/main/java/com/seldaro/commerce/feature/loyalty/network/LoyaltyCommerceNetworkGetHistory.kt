package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionListResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Reports through onResult: the decoded transaction list, or null for a blank body, a non-2xx
 * status or any thrown error.
 */
internal suspend fun LoyaltyCommerceNetwork.getHistory(
    onResult: (LoyaltyTransactionListResponse?) -> Unit,
    param: GetHistoryRequest?
) {
    val getHistoryApiEndPoint =
        "${SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/history")}"
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse =
            seldaroClient.post {
                method = HttpMethod.Post
                url(getHistoryApiEndPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(param)
            }

        val raw = response.bodyAsText()

        // This check runs before the status check, so a blank body gives null even on a 2xx
        // status.
        if (raw.isNullOrBlank()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "getHistory: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("LoyaltyCommerceNetwork", "getHistory: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "getHistory: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Malformed JSON throws here and reaches the catch, which reports null.
        val historyResponse: LoyaltyTransactionListResponse? =
            json.decodeFromString<LoyaltyTransactionListResponse?>(raw)
        delivered = true
        onResult(historyResponse)
    } catch (th: Throwable) {
        // Cancellation must propagate, or the broad Throwable catch would swallow it.
        if (th is CancellationException || delivered) throw th
        SeldaroLogger.e("LoyaltyCommerceNetwork", "getHistory failed: ${th.message}", th)
        onResult(null)
    }

}
