/*
 * Sends one JSON POST for a templates request to a configured REST endpoint and reports the
 * outcome through a callback instead of a return value. The decoded response goes to onResult on
 * success, and each handled failure path logs and then ends in onResult(null).
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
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

import kotlinx.coroutines.CoroutineScope

/**
 * Posts the templates request and hands the decoded response to [onResult],
 * or null when the call fails, the status is not a success or the body is blank.
 */
internal class RetrieveTemplatesBlock(
    private val request: RetrieveWhatsAppTemplatesRequest,
    private val onResult: (RetrieveWhatsAppTemplatesResponse?) -> Unit,
    private val network: WhatsBaseNetwork,
) {

    suspend fun runImpl(scope: CoroutineScope) {
        // The endpoint is resolved outside the try, so an error thrown here reaches the caller and
        // onResult is not called.
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "RETRIEVE_TEMPLATES")
        try {
            // A new key is generated on each runImpl call and sent as the Idempotency-Key header.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The body is read before the status check. A 204 with an empty body counts as success
            // but yields null, and a decoding error falls to the catch below.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                onResult(if (body.isBlank()) null else network.json.decodeFromString<RetrieveWhatsAppTemplatesResponse?>(body))
            } else {
                SeldaroLogger.e("WhatsBaseNetwork", "retrieveTemplates: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrowing cancellation lets the coroutine stop normally instead of being reported
            // as a failed call.
            if (e is CancellationException) throw e
            SeldaroLogger.e("WhatsBaseNetwork", "retrieveTemplates failed", e)
            onResult(null)
        }
    }
}
