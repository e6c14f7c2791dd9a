/*
 * Posts a subscriber-retrieval request to the email marketing REST endpoint and reports the
 * outcome through onResult. It sends null for a blank body, a non-2xx status or any
 * non-cancellation failure. The request body is sent as JSON with an idempotency header, and the
 * response text is decoded only after both checks pass.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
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

import kotlinx.serialization.builtins.nullable

suspend fun EmailMarketingNetwork.performRetrieveSubscribers(
    onResult: (EmailSubscribersResponse?) -> Unit,
    request: RetrieveEmailSubscribersRequest,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/retrieve")
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post {
            method = HttpMethod.Post
            this.url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseText = response.bodyAsText()
        // The blank check runs before the status check, so an empty body is logged as a null
        // response even on an error status, without its HTTP code.
        if (responseText.isBlank()) {
            SeldaroLogger.e("EmailMarketingNetwork", "retrieveSubscribers: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("EmailMarketingNetwork", "retrieveSubscribers: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("EmailMarketingNetwork", "retrieveSubscribers: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a literal "null" body decode to a null result instead of
        // throwing.
        val decoded = json.decodeFromString(EmailSubscribersResponse.serializer().nullable, responseText)
        // This is set just before the callback, so an exception thrown by onResult is rethrown
        // below instead of causing a second onResult(null).
        delivered = true
        onResult(decoded)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a null
        // result.
        throw e
    } catch (e: Throwable) {
        if (delivered) throw e
        SeldaroLogger.e("EmailMarketingNetwork", "retrieveSubscribers failed: ${e.message}", e)
        onResult(null)
    }
}
