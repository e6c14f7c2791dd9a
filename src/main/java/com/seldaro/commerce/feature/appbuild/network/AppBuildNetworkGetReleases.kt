/*
 * Fetches release records for one build configuration and reports them through a callback instead
 * of a return value. The request is serialized with the receiver's json and posted as JSON with an
 * Idempotency-Key header. The reply text is decoded only when it is non-blank and the status is
 * 2xx. Blank bodies, error statuses and thrown errors all report null; only coroutine cancellation
 * escapes without calling onResult.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.GetReleasesRequest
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

/** Posts a get-releases request and hands the decoded list, or null on any failure, to [onResult]. */
internal suspend fun AppBuildNetwork.getReleases(
    buildConfigId: String,
    businessId: String,
    limit: Int,
    onResult: (AppReleaseListResponse?) -> Unit
) {
    try {
        val request = GetReleasesRequest(
            buildConfigId = buildConfigId,
            businessId = businessId,
            limit = limit,
        )
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(releaseUrl("GET_RELEASES"))
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(GetReleasesRequest.serializer(), request))
        }
        val payload = response.bodyAsText()
        // Blank text is checked before the status, so an empty 200 reply and an empty 404 reply
        // both end here with null.
        if (payload.isBlank()) {
            SeldaroLogger.e("AppBuildNetwork", "getReleases: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AppBuildNetwork", "getReleases: success")
        // A non-2xx reply that carries a body, such as a 500 with an error JSON, is rejected here
        // without an attempt to decode it.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("AppBuildNetwork", "getReleases: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result; malformed
        // JSON throws and is handled by the catch below.
        onResult(json.decodeFromString(AppReleaseListResponse.serializer().nullable, payload))
    } catch (exception: Throwable) {
        // Rethrowing keeps cancellation propagating to the caller's scope, and onResult is then
        // never invoked.
        if (exception is CancellationException) throw exception
        SeldaroLogger.e("AppBuildNetwork", "getReleases failed: ${exception.message}", exception)
        onResult(null)
    }
}
