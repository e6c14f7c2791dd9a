/*
 * Sends a delete request for one vendor id as a JSON POST carrying a new idempotency key, then
 * reports through onResult whether the server confirmed it. The callback gets false for a
 * non-success HTTP status, a blank body, an undecodable body or any other thrown error. It gets
 * true only when the decoded status equals "SUCCESS".
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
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

internal suspend fun VendorNetwork.deleteVendor(vendorId: String, onResult: (Boolean) -> Unit) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/vendor", "/delete")
    try {
        // A new key is made on every call, so two calls for the same vendorId send different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(DeleteByIdRequest(id = vendorId))
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("VendorNetwork", "delete: HTTP ${response.status.value}")
            onResult(false)
            return
        }
        val body = response.bodyAsText()
        if (body.isBlank()) {
            onResult(false)
            return
        }
        // A body that is not valid VendorResponse JSON throws here and reaches the Throwable
        // branch below, which reports false.
        val vendorResponse = json.decodeFromString<VendorResponse>(body)
        onResult(vendorResponse.status == "SUCCESS")
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as false, so the coroutine stops without
        // onResult being called.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("VendorNetwork", "Failed to delete vendor", e)
        onResult(false)
    }
}
