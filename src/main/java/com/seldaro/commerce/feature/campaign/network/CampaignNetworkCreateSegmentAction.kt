/*
 * Creates a segment by sending a JSON POST to the CREATE_SEGMENT REST endpoint and reports through
 * onResult. It follows the same flow as the campaign create action: the CampaignNetwork supplies
 * the json decoder, and a blank body, a non-success status or any non-cancellation exception all
 * deliver null.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentResponse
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

import kotlinx.coroutines.CancellationException

internal class CampaignNetworkCreateSegmentAction(
    private val onResult: (CreateSegmentResponse?) -> Unit,
    private val network: CampaignNetwork,
    private val request: CreateSegmentRequest?
) {
    suspend operator fun invoke() {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "CREATE_SEGMENT")
        try {
            // The key is generated inside try, so any failure while building it is also logged and
            // reported as null.
            val key = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val response = httpResponse.bodyAsText()
            if (response.isNotBlank()) {
                // The status is checked only once the body is known to be non-blank, so an error
                // reply carrying a body is logged with its numeric code.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("CampaignNetwork", "createSegment: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return
                }
                onResult(network.json.decodeFromString<CreateSegmentResponse?>(response))
            } else {
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrowing keeps cancellation of the calling scope from being swallowed by the
            // catch-all Throwable handler.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CampaignNetwork", "createSegment failed", e)
            onResult(null)
        }
    }
}
