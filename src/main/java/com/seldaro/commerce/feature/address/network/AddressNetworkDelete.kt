/*
 * Posts an address-delete request as JSON with a per-call idempotency key and hands the decoded
 * response to the callback. A blank body, a non-2xx status or a thrown error each lead to a null
 * result instead of an exception.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.feature.address.network.DeleteAddressResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

internal suspend inline fun AddressNetwork.delete(
    request: DeleteAddressRequest?,
    onResult: (DeleteAddressResponse?) -> Unit
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "delete")
    try {

        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post(url) {
            contentType(io.ktor.http.ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = httpResponse.bodyAsText()
        // An empty or whitespace-only body yields null whatever the status code is.
        if (body.isBlank()) {
            SeldaroLogger.e("AddressNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AddressNetwork", "delete: success")
        if (httpResponse.status.isSuccess()) {
            // This is the only path that decodes, needing a 2xx status and a non-blank body; a
            // body that fails to parse throws into the catch below and also yields null.
            onResult(json.decodeFromString<DeleteAddressResponse?>(body))
        } else {
            SeldaroLogger.e("AddressNetwork", "delete: HTTP ${httpResponse.status.value}")
            onResult(null)
        }
    } catch (error: Throwable) {
        // Only cancellation escapes, so the caller's coroutine is not kept running as if the
        // request had just failed.
        if (error is CancellationException) throw error
        SeldaroLogger.e("AddressNetwork", "delete failed: ${error.message}", error)
        onResult(null)
    }
}
