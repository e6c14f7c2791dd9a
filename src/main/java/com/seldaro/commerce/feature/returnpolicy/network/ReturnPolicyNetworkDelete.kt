/*
 * Sends a return-policy delete as a JSON POST under a per-call idempotency key and reports the
 * outcome through a callback. The response is checked for a blank payload, then for a non-success
 * status, and only then decoded. Every failure logs and passes null to the callback.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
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

/** Posts a delete request under a fresh idempotency key; [onResult] gets the returned policy, or `null` on failure. */
internal suspend fun ReturnPolicyNetwork.deleteReturnPolicy(
    id: String,
    businessId: String,
    onResult: (ReturnPolicy?) -> Unit,
) {
    // Set just before the decoded policy is handed over, so an exception thrown inside onResult is
    // rethrown instead of causing a second, null callback.
    var delivered = false
    try {
        val request = DeleteReturnPolicyRequest(id = id, businessId = businessId)
        val idempotencyKey = IdempotencyKey.fresh()
        val endpoint = url("DELETE")
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(DeleteReturnPolicyRequest.serializer(), request))
        }
        val payload = response.bodyAsText()
        // Checked before the status, so an error response with an empty body is logged as a null
        // payload, not by its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e("ReturnPolicyNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("ReturnPolicyNetwork", "delete: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("ReturnPolicyNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The serializer is nullable, so a literal JSON null body is delivered as null even on
        // success.
        json.decodeFromString(ReturnPolicy.serializer().nullable, payload).let { delivered = true; onResult(it) }
    } catch (e: Throwable) {
        // Cancellation propagates to the caller without invoking the callback.
        if (e is CancellationException) throw e
        if (delivered) throw e
        SeldaroLogger.e("ReturnPolicyNetwork", "delete failed: ${e.message}", e)
        onResult(null)
    }
}
