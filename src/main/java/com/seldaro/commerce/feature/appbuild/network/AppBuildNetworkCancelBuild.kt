/*
 * Sends a cancel-build request for one release of a business as a JSON POST and hands the decoded
 * release response, or null, to onResult. A blank body, a non-success status, or any thrown
 * network or parse error is logged and reported as null. Coroutine cancellation is rethrown
 * instead.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CancelBuildRequest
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

suspend fun AppBuildNetwork.cancelBuild(
    releaseId: String,
    businessId: String,
    onResult: (AppReleaseResponse?) -> Unit
) {
    try {
        val request = CancelBuildRequest(releaseId, businessId)
        // A new key is made on every call, so separate cancelBuild calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()

        val response =
            seldaroClient.post(releaseUrl("CANCEL_BUILD")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CancelBuildRequest.serializer(), request))
            }

        val body = response.bodyAsText()

        // This runs before the status check, so an error response with an empty body is logged
        // here rather than as an HTTP error; whitespace-only bodies also count as blank.
        if (body.isBlank()) {
            SeldaroLogger.e("AppBuildNetwork", "cancelBuild: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AppBuildNetwork", "cancelBuild: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("AppBuildNetwork", "cancelBuild: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result rather than an
        // exception; malformed JSON throws and is caught below.
        onResult(json.decodeFromString(AppReleaseResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // Rethrown so that cancelling the calling coroutine is not swallowed and reported as a
        // null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("AppBuildNetwork", "cancelBuild failed: ${e.message}", e)
        onResult(null)
    }
}
