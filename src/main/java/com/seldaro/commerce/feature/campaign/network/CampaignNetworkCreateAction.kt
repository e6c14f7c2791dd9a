/*
 * Creates a campaign by sending a JSON POST to the CREATE_CAMPAIGN REST endpoint and reports the
 * outcome through the onResult callback rather than a return value. Callers build the action with
 * a callback, a CampaignNetwork whose json decoder parses the reply, and a request body that may
 * be null, then invoke it from a coroutine.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateCampaignResponse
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

internal class CampaignNetworkCreateAction(
    private val onResult: (CreateCampaignResponse?) -> Unit,
    private val network: CampaignNetwork,
    private val request: CreateCampaignRequest?
) {
    suspend operator fun invoke() {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "CREATE_CAMPAIGN")
        try {
            // A new key is made on every invoke, so calling invoke again to retry sends a
            // different key.
            val key = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val response = httpResponse.bodyAsText()
            // A blank body gives null without checking the status, so the caller cannot tell an
            // empty success reply from an empty error reply.
            if (response.isNotBlank()) {
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("CampaignNetwork", "create: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return
                }
                // A malformed body makes decodeFromString throw, which the catch below turns into
                // null.
                onResult(network.json.decodeFromString<CreateCampaignResponse?>(response))
            } else {
                onResult(null)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops normally instead of being logged as
            // a failed create and reported as null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CampaignNetwork", "create failed", e)
            onResult(null)
        }
    }
}
