/*
 * Sends a CreateVendorRequest to the vendor-create endpoint and passes the decoded vendor to a
 * callback. It uses the same request shape and error handling as the gathering lookup: non-success
 * statuses, blank bodies and thrown errors all end in onResult(null), while cancellation is
 * rethrown.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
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

/** POST /api/gathering/vendor/create */
internal suspend fun VendorNetwork.createVendor(
    request: CreateVendorRequest,
    onResult: (VendorResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/gathering/vendor",
        "/create",
    )
    try {
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            // The caller's request object is sent as the body without any checks here.
            setBody(request)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("VendorNetwork", "create: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // An empty success response yields null rather than reaching the decoder.
        if (text.isBlank()) {
            onResult(null)
            return
        }
        onResult(json.decodeFromString<VendorResponse?>(text))
    } catch (e: CancellationException) {
        // Rethrowing keeps structured cancellation working for the caller's coroutine.
        throw e
    } catch (t: Throwable) {
        // Network failures and malformed JSON both land here and are logged with the throwable
        // before null is reported.
        SeldaroLogger.e("VendorNetwork", "Failed to create vendor", t)
        onResult(null)
    }
}
