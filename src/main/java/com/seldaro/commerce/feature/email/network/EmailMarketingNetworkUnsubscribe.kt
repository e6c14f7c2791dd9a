/*
 * Posts an unsubscribe request to the email-marketing REST API and reports the outcome only
 * through onResult. The request body is sent as JSON with a newly generated Idempotency-Key
 * header. A blank body, a non-2xx status or any non-cancellation failure yields null; otherwise
 * the decoded response is passed on.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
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

suspend fun EmailMarketingNetwork.performUnsubscribe(request: UnsubscribeEmailRequest, onResult: (EmailSubscriberResponse?) -> Unit) {
    val baseUrl = "/api/email/marketing/"
    val endpoint = "subscriber/unsubscribe"
    val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor(baseUrl, endpoint)

    // Set only after decoding succeeds, so an exception thrown by onResult is rethrown rather than
    // followed by a second, null callback.
    var delivered = false
    try {
        // Fresh key for the Idempotency-Key header.
        val idem = IdempotencyKey.fresh()

        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(apiUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idem)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Checked before the status, so a non-2xx reply with an empty body is logged as a null
        // response, not with its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "unsubscribe: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("EmailMarketingNetwork", "unsubscribe: success")

        // Treat non-2xx as failure.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("EmailMarketingNetwork", "unsubscribe: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A malformed body throws here while delivered is still false, so the catch reports null.
        val decoded = json.decodeFromString<EmailSubscriberResponse?>(body)
        delivered = true
        onResult(decoded)

    } catch (e: Throwable) {
        if (delivered) throw e
        // Cancellation propagates so the calling coroutine stops instead of getting a result.
        if (e is kotlinx.coroutines.CancellationException) throw e
        SeldaroLogger.e("EmailMarketingNetwork", "unsubscribe failed: ${e.message}", e)
        onResult(null)
    }
}
