/*
 * Posts an account update as JSON with an idempotency key and hands the parsed account response to
 * the callback. Null goes to the callback when the body is blank, the status is not 2xx, or a
 * non-cancellation exception is thrown while sending, reading or decoding.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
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
import kotlinx.serialization.builtins.nullable

/** {POST} — body [UpdatePayoutAccountRequest]. */
internal suspend fun PayoutNetwork.updateAccount(
    request: UpdatePayoutAccountRequest,
    onResult: (PayoutAccountActionResponse?) -> Unit,
) {
    // Sits outside the try, so an error while building the endpoint escapes to the caller with no
    // onResult call.
    val endpoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/payout/account/", "UPDATE_PAYOUT_ACCOUNT")
    try {
        // Fresh per call, so only a resend inside the client could reuse this key; a second
        // updateAccount call gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (body.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "updateAccount: blank response")
            onResult(null); return
        }
        SeldaroLogger.d("PayoutNetwork", "updateAccount: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "updateAccount: HTTP ${response.status.value.toString()}")
            onResult(null); return
        }
        // A body of null decodes to a null response; other unparsable text throws and is reported
        // as null by the catch.
        onResult(json.decodeFromString(PayoutAccountActionResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        if (e is CancellationException) throw e   // never swallow coroutine cancellation
        // The throwable is logged with its stack before null is reported.
        SeldaroLogger.e("PayoutNetwork", "updateAccount failed: ${e.message}", e)
        onResult(null)
    }
}
