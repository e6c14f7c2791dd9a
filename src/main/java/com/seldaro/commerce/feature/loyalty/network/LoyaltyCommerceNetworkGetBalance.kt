package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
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
 * Reports through onResult: the decoded account, or null for a blank body, a non-2xx status or any
 * thrown error.
 */
internal suspend fun LoyaltyCommerceNetwork.getBalance(
    onResult: (LoyaltyAccountResponse?) -> Unit,
    param: GetLoyaltyBalanceRequest?
) {
    val getBalanceApiEndPoint =
        "${SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/balance")}"
    var delivered = false
    try {
        // A new key is made on every call, so each invocation sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse =
            seldaroClient.post {
                method = HttpMethod.Post
                url(getBalanceApiEndPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(param)
            }

        val raw = response.bodyAsText()

        if (raw.isNullOrBlank()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "getBalance: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("LoyaltyCommerceNetwork", "getBalance: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "getBalance: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A JSON null body decodes to null. Malformed JSON throws and is caught below.
        val accountResponse: LoyaltyAccountResponse? = json.decodeFromString<LoyaltyAccountResponse?>(raw)
        delivered = true
        onResult(accountResponse)
    } catch (th: Throwable) {
        // Rethrown so cancellation stops the coroutine instead of becoming a null result.
        if (th is CancellationException || delivered) throw th
        SeldaroLogger.e("LoyaltyCommerceNetwork", "getBalance failed: ${th.message}", th)
        onResult(null)
    }

}
