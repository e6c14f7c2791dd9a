package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SendEmailResponse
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

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import java.util.concurrent.CancellationException

internal class EmailNetwork(val json: Json) {

    fun send(request: SendEmailRequest, onResult: (SendEmailResponse?) -> Unit) {
        // Blocks the calling thread until the request ends, so onResult runs on that thread before
        // send returns.
        runBlocking {
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/", "send")
            try {
                // A new key is made on every call, so two calls to send never share one.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val data = response.bodyAsText()
                // An empty or whitespace-only body gives null even on a 2xx status, and no decode
                // is attempted.
                if (data.isBlank()) {
                    SeldaroLogger.e("EmailNetwork", "send: null response or payload")
                    onResult(null)
                    return@runBlocking
                }
                SeldaroLogger.d("EmailNetwork", "send: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("EmailNetwork", "send: HTTP ${response.status.value}")
                    onResult(null)
                    return@runBlocking
                }
                // A JSON null body decodes to a null response.
                onResult(json.decodeFromString<SendEmailResponse?>(data))
            } catch (error: Throwable) {
                // Cancellation is rethrown rather than reported, so onResult is not called for it.
                if (error is CancellationException) throw error
                SeldaroLogger.e("EmailNetwork", "send failed: ${error.message}", error)
                onResult(null)
            }
        }
    }

}
