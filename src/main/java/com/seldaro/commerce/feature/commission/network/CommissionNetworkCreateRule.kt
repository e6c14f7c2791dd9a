/*
 * Sends a create-commission-rule request as a JSON POST and reports the decoded reply through a
 * callback rather than a return value. The endpoint is resolved outside the try, so a failure
 * there escapes to the caller instead of reaching onResult. HTTP errors, an empty body and caught
 * failures are all reported as null, while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Implementation of [CommissionNetwork.createRule] via the shared
 * `com.seldaro.core.network.rest.seldaroClient`.
 */
internal suspend fun CommissionNetwork.performCreateRule(
    request: CreateCommissionRuleRequest,
    onResult: (response: CreateCommissionRuleResponse?) -> Unit,
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/commission/",
        "CREATE_COMMISSION_RULE",
    )
    // Set just before the decoded result is handed over, so an exception thrown by onResult itself
    // is rethrown instead of causing a second, null delivery.
    var delivered = false
    try {
        // Generated inside each invocation, so every call carries its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "createRule: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        if (body.isBlank()) { onResult(null); return }
        val decoded = json.decodeFromString<CreateCommissionRuleResponse?>(body)
        delivered = true
        onResult(decoded)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (delivered) throw e
        SeldaroLogger.e("CommissionNetwork", "createRule failed", e)
        onResult(null)
    }
}
