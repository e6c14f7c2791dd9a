/*
 * Posts a marketing email template deletion request as JSON with a newly generated idempotency
 * key, then hands the decoded response or null to onResult. A non-blank body with a 2xx status is
 * decoded. A blank body, a non-success status or any thrown error is logged and reported as null.
 * Coroutine cancellation is passed through unchanged.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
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

import kotlinx.serialization.decodeFromString

/**
 * Deletes a marketing email template.
 */
internal suspend fun EmailMarketingNetwork.performDeleteTemplate(
    request: DeleteMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse?) -> Unit
) {
    val endpoint = SeldaroConfig
        .shared()
        .getRestApiEndPointFor(
            "/api/email/marketing/",
            "template/delete"
        )

    // Becomes true only once decoding has finished, just before the successful callback runs.
    var delivered = false
    try {
        // Sent as the Idempotency-Key header; each invocation produces its own key.
        val idempotencyKey = IdempotencyKey.fresh()

        val response = seldaroClient.post {
            url(endpoint)
            contentType(ContentType.Application.Json)
            header(
                "Idempotency-Key",
                idempotencyKey
            )
            setBody(request)
        }

        val body = response.bodyAsText()

        // Evaluated ahead of the status check, so an error status with an empty body is still
        // reported as a blank response.
        if (body.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "deleteTemplate: null response")
            onResult(null)
            return
        }

        SeldaroLogger.d(
            "EmailMarketingNetwork",
            "deleteTemplate: success"
        )

        if (!response.status.isSuccess()) {
            SeldaroLogger.e(
                "EmailMarketingNetwork",
                "deleteTemplate: HTTP ${response.status.value}"
            )
            onResult(null)
            return
        }

        // The nullable type parameter means a body of JSON null decodes to null instead of
        // failing.
        val decoded = json.decodeFromString<MarketingTemplateResponse?>(body)
        delivered = true
        onResult(decoded)

    }
    catch (e: CancellationException) {
        // Keeps cancellation out of the generic handler below, which would otherwise swallow it
        // and call onResult(null).
        throw e
    }
    catch (e: Throwable) {
        // Errors raised inside onResult(decoded) are rethrown, so the caller is not notified a
        // second time with null.
        if (delivered) throw e
        SeldaroLogger.e(
            "EmailMarketingNetwork",
            "deleteTemplate failed: ${e.message}",
            e
        )
        onResult(null)
    }
}
