/*
 * Posts a FindCustomerRequest as JSON to the FIND_CUSTOMER_BY_MOBILE endpoint under /api/customer/
 * and passes the decoded FindCustomerResponse, or null, to onResult. It fails the same way as the
 * invoice call: a blank body, a non-success status and thrown errors other than cancellation all
 * yield null.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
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

import kotlinx.serialization.builtins.nullable

internal suspend fun CartNetwork.sendFindInvoice(
    request: FindCustomerRequest,
    onResult: (FindCustomerResponse?) -> Unit
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")
    try {
        val key = IdempotencyKey.fresh()
        val statement = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val rawJson = statement.bodyAsText()
        // An empty body returns null before the status is read, so a blank error response is never
        // logged.
        if (rawJson.isBlank()) {
            onResult(null)
            return
        }
        if (!statement.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "findInvoice: HTTP ${statement.status.value}")
            onResult(null)
            return
        }
        // A JSON null body decodes to null, while a body that fails to parse throws and is logged
        // below.
        onResult(json.decodeFromString(FindCustomerResponse.serializer().nullable, rawJson))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("CartNetwork", "findInvoice failed", e)
        onResult(null)
    }
}
