/*
 * Sends an address update as a JSON POST and reports the decoded reply through a callback rather
 * than a return value. Any outcome other than a successful status with a non-blank body, including
 * thrown errors, reaches onResult as null, while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressResponse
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

/**
 * Posts [request] to the address update endpoint with a fresh `Idempotency-Key` header
 * and passes the decoded response to [onResult], or null when the body is blank, the
 * HTTP status is not successful or the call fails.
 */
internal suspend fun AddressNetwork.updateAddress(
    request: UpdateAddressRequest,
    onResult: (UpdateAddressResponse?) -> Unit
) {
    // Resolved before the try, so an exception here propagates to the caller and onResult is not
    // invoked.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "update")
    try {
        // A key is generated on each call rather than reused across calls.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (body.isNotBlank()) {
            SeldaroLogger.d("AddressNetwork", "update: success")
            // A body is decoded only under a 2xx status; for example, a 409 carrying a JSON error
            // body yields null.
            val result = if (response.status.isSuccess()) {
                json.decodeFromString<UpdateAddressResponse?>(body)
            } else {
                SeldaroLogger.e("AddressNetwork", "update: HTTP ${response.status.value}")
                null
            }
            onResult(result)
        } else {
            SeldaroLogger.e("AddressNetwork", "update: null response or payload")
            onResult(null)
        }
    } catch (cause: Throwable) {
        // Rethrown so that cancelling the calling coroutine propagates instead of being reported
        // as a null result.
        if (cause is CancellationException) throw cause
        SeldaroLogger.e("AddressNetwork", "update failed: ${cause.message}", cause)
        onResult(null)
    }
}
