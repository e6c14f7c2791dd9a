/*
 * Posts a RecordDownloadRequest to the download-recording endpoint under an Idempotency-Key
 * obtained inside the call and reports the outcome through onResult, with the same null-on-failure
 * flow as the deliver call: a blank body, a non-success status, a decoding error or any
 * non-cancellation exception yields null.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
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
import kotlinx.serialization.builtins.nullable

suspend fun DigitalProductCommerceNetwork.runRecordDownload(
    request: RecordDownloadRequest,
    onResult: (DigitalDeliveryResponse?) -> Unit
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/download")
    // Guards the catch: once true, the callback has already been given a result, so a throw from
    // onResult propagates and onResult is never called twice.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post{
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // An empty body short-circuits before the status check, so a 404 with no body is logged as
        // a null payload, not as HTTP 404.
        if (payload.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "recordDownload: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("DigitalProductCommerceNetwork", "recordDownload: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "recordDownload: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A JSON syntax or shape error throws here while delivered is still false, so the catch
        // logs it and onResult receives null.
        val decoded = json.decodeFromString(DigitalDeliveryResponse.serializer().nullable, payload)
        delivered = true
        onResult(decoded)
    } catch (e: Throwable) {
        if (delivered) throw e
        if (e is kotlinx.coroutines.CancellationException) throw e
        SeldaroLogger.e("DigitalProductCommerceNetwork", "recordDownload failed: ${e.message}", e)
        onResult(null)
    }
}
