/*
 * Posts an address-create request as JSON to the configured REST endpoint and passes the decoded
 * response to the callback. A blank body, a non-2xx status or any thrown error all end with the
 * callback receiving null, so callers see either a response or null.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.CreateAddressResponse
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

internal suspend inline fun AddressNetwork.create(
    request: CreateAddressRequest?,
    onResult: (CreateAddressResponse?) -> Unit
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "create")
    try {

        // A new key is generated on every call, so calling create again sends a different key
        // rather than repeating this one.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post(url) {
            contentType(io.ktor.http.ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = httpResponse.bodyAsText()
        // This check runs before the status check, so an error status with an empty body takes
        // this branch instead of the HTTP-status log.
        if (body.isBlank()) {
            SeldaroLogger.e("AddressNetwork", "create: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AddressNetwork", "create: success")
        if (httpResponse.status.isSuccess()) {
            onResult(json.decodeFromString<CreateAddressResponse?>(body))
        } else {
            SeldaroLogger.e("AddressNetwork", "create: HTTP ${httpResponse.status.value}")
            onResult(null)
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops, rather than the
        // cancellation becoming a null result.
        if (error is CancellationException) throw error
        SeldaroLogger.e("AddressNetwork", "create failed: ${error.message}", error)
        onResult(null)
    }
}
