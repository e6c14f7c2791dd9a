/*
 * Fetches commission rules by posting the request as JSON with a new idempotency key on each call,
 * then hands the parsed response, or null, to onResult. HTTP errors, blank bodies and exceptions
 * raised before delivery are collapsed into null, and coroutine cancellation is rethrown
 * untouched.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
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
import kotlinx.serialization.builtins.nullable

internal suspend fun CommissionNetwork.retrieveRulesBlock(
    onResult: (RetrieveCommissionRulesResponse?) -> Unit,
    request: RetrieveCommissionRulesRequest
) {
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "RETRIEVE_COMMISSION_RULES")
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        // The body is read before the status check, but on a failed status only the numeric code
        // is logged, not the body text.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "retrieveRules: HTTP ${response.status.value}")
            onResult(null); return
        }
        // An empty or whitespace-only body short-circuits to null without reaching the decoder.
        if (body.isBlank()) {
            onResult(null); return
        }
        val decoded = json.decodeFromString(RetrieveCommissionRulesResponse.serializer().nullable, body)
        delivered = true
        onResult(decoded)
    } catch (throwable: Throwable) {
        // After delivery, any failure must come from the callback itself; rethrowing it avoids
        // calling onResult(null) after a real result.
        if (delivered) throw throwable
        // Let cancellation propagate to the caller's scope.
        if (throwable is CancellationException) throw throwable
        SeldaroLogger.e("CommissionNetwork", "retrieveRules failed", throwable)
        onResult(null)
    }
}
