/*
 * Looks up the build configurations of a business and store over HTTP and delivers the decoded
 * list, or null, to a callback. The request body is encoded with the receiver's json and sent as a
 * JSON POST to configUrl("RETRIEVE") with an Idempotency-Key header. Success requires both
 * non-blank reply text and a 2xx status. Any caught failure reports null, while cancellation is
 * rethrown untouched.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.RetrieveAppBuildConfigRequest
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

/** Posts a retrieve request and hands the decoded config list, or null on any failure, to [onResult]. */
internal suspend fun AppBuildNetwork.retrieveConfigs(
    businessId: String,
    storeId: String,
    onResult: (AppBuildConfigListResponse?) -> Unit
) {
    try {
        val request = RetrieveAppBuildConfigRequest(
            businessId = businessId,
            storeId = storeId,
        )
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(configUrl("RETRIEVE"))
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(RetrieveAppBuildConfigRequest.serializer(), request))
        }
        val payload = response.bodyAsText()
        // An empty or whitespace-only body yields null even when the status is 2xx, because this
        // test runs first.
        if (payload.isBlank()) {
            SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AppBuildNetwork", "retrieveConfigs: success")
        // For example, a 403 with a JSON error body stops here, and its text is logged only as the
        // status code.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A body of JSON null decodes to null; a shape mismatch throws a serialization error that
        // the catch turns into null.
        onResult(json.decodeFromString(AppBuildConfigListResponse.serializer().nullable, payload))
    } catch (exception: Throwable) {
        // Catching Throwable would otherwise swallow cancellation, so it is rethrown before the
        // failure is logged.
        if (exception is CancellationException) throw exception
        SeldaroLogger.e("AppBuildNetwork", "retrieveConfigs failed: ${exception.message}", exception)
        onResult(null)
    }
}
