/*
 * Posts a gathering id to the vendor-by-gathering endpoint and passes the decoded vendor list to a
 * callback. Non-success statuses, blank bodies and thrown errors are reported to the callback as
 * null rather than thrown. Coroutine cancellation is the exception: it is rethrown so the calling
 * scope can stop.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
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

/** POST /api/gathering/vendor/gathering */
internal suspend fun VendorNetwork.fetchVendorsByGathering(
    gatheringId: String,
    onResult: (VendorListResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/gathering/vendor",
        "/gathering",
    )
    try {
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", IdempotencyKey.fresh())
            setBody(RetrieveByGatheringIdRequest(gatheringId))
        }
        // The body is read before the status check, but it is used only on success.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("VendorNetwork", "byGathering: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank success body reports null without going through the decoder, which would
        // otherwise throw and log a misleading error.
        if (text.isBlank()) {
            onResult(null)
            return
        }
        // Decoding into a nullable type lets a JSON null body become a null result instead of an
        // exception.
        onResult(json.decodeFromString<VendorListResponse?>(text))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        SeldaroLogger.e("VendorNetwork", "Failed to retrieve vendors", t)
        onResult(null)
    }
}
