package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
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

/**
 * Both calls report every failure the same way, as onResult(null): blank body, non-2xx status,
 * network error or undecodable JSON. Cancellation is the one case rethrown instead.
 */
internal class ComplianceNetwork {

    suspend fun grantConsent(
        request: GrantConsentRequest?,
        onResult: (GrantConsentResponse?) -> Unit
    ) {
        // Resolved outside the try, so an exception here reaches the caller rather than onResult.
        val endPoint =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compliance/",
                "GRANT_CONSENT"
            )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body: String = response.bodyAsText()
            // Checked before the status, so an error response with a blank body is logged as a
            // null response, not by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("ComplianceNetwork", "grantConsent: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("ComplianceNetwork", "grantConsent: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComplianceNetwork", "grantConsent: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<GrantConsentResponse?>(body))
        } catch (e: Throwable) {
            // On the JVM the coroutine CancellationException is this same type, so rethrowing lets
            // cancellation reach the caller instead of becoming a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComplianceNetwork", "grantConsent failed: ${e.message}", e)
            onResult(null)
        }
    }

    suspend fun retrieveConsents(
        request: RetrieveConsentRequest?,
        onResult: (RetrieveConsentResponse?) -> Unit
    ) {
        // Resolved outside the try, so an exception here reaches the caller rather than onResult.
        val endPoint =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compliance/",
                "RETRIEVE_CONSENT"
            )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body: String = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ComplianceNetwork", "retrieveConsents: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("ComplianceNetwork", "retrieveConsents: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComplianceNetwork", "retrieveConsents: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<RetrieveConsentResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComplianceNetwork", "retrieveConsents failed: ${e.message}", e)
            onResult(null)
        }
    }
}
