/*
 * Sends a consent revocation to the compliance REST endpoint as a JSON POST and hands the outcome
 * to a callback instead of returning it. A decoded response is delivered only when the body is
 * non-blank and the status is a success. Blank bodies, error statuses and thrown exceptions all
 * end in onResult(null), while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse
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

/**
 * Posts a consent revocation and reports the decoded response, or null on any failure.
 */
internal suspend fun ComplianceNetwork.revokeConsentRequest(
    request: RevokeConsentRequest,
    onResult: (RevokeConsentResponse?) -> Unit
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/compliance/",
        "REVOKE_CONSENT"
    )

    try {

        // A new key is generated on every call, so two calls for the same request carry different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()

        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val body = response.bodyAsText()

        // This runs before the status check, so an error reply with an empty body is logged as a
        // null response rather than by its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("ComplianceNetwork", "revokeConsent: null response")
            onResult(null)
            return
        }

        SeldaroLogger.d("ComplianceNetwork", "revokeConsent: success")

        if (response.status.isSuccess()) {
            onResult(json.decodeFromString(body))
        } else {
            SeldaroLogger.e("ComplianceNetwork", "revokeConsent: HTTP ${response.status.value}")
            onResult(null)
        }

    } catch (e: Throwable) {
        // Rethrown so that cancelling the calling coroutine is not turned into a null result.
        if (e is CancellationException) throw e

        SeldaroLogger.e("ComplianceNetwork", "revokeConsent failed: ${e.message}", e)

        onResult(null)
    }
}
