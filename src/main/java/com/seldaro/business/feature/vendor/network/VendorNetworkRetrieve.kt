/*
 * Fetches one vendor by id with a JSON POST carrying a new idempotency key, then hands the decoded
 * VendorResponse to onResult. A non-success status, a blank body and any thrown error all give
 * null. The callback alone therefore cannot tell these cases apart.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.gathering.network.RetrieveByIdRequest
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
import kotlinx.serialization.decodeFromString

internal suspend fun VendorNetwork.retrieveVendor(vendorId: String, onResult: (VendorResponse?) -> Unit) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/retrieve")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(RetrieveByIdRequest(id = vendorId))
        }
        // The body is read before the status is checked
        val body = response.bodyAsText()
        // On a non-success status the body already read is dropped, and only the status code is
        // logged.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("VendorNetwork", "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        if (body.isBlank()) {
            onResult(null)
            return
        }
        // Decoding to a nullable type turns a literal JSON null body into a null result instead of
        // an exception.
        onResult(
            json.decodeFromString<VendorResponse?>(body)
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of becoming a null result.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("VendorNetwork", "Failed to retrieve vendor", e)
        onResult(null)
    }
}
