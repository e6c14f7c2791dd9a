/*
 * Sends a referral program update as a JSON POST and passes the decoded reply, or null on failure,
 * to onResult. The endpoint lookup sits outside the try, so an error there reaches the caller
 * rather than the callback.
 */
package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramResponse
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

internal suspend fun ReferralNetwork.runUpdateProgram(
    request: UpdateReferralProgramRequest,
    onResult: (UpdateReferralProgramResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "UPDATE_REFERRAL_PROGRAM")
    try {
        // A new key is made on each call and sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val status = response.status
        val raw = response.bodyAsText()
        // Non-2xx statuses log the code and report null without decoding the body.
        if (!status.isSuccess()) {
            SeldaroLogger.e("ReferralNetwork", "updateProgram: HTTP ${status.value}")
            onResult(null); return
        }
        // A blank success body, such as an empty 200, reports null instead of being parsed.
        if (raw.isBlank()) { onResult(null); return }
        onResult(json.decodeFromString<UpdateReferralProgramResponse?>(raw))
    } catch (ce: CancellationException) { throw ce }
    catch (t: Throwable) {
        // Cancellation is rethrown above so it keeps propagating; any other error, including bad
        // JSON from the decode, is logged and reported as null.
        SeldaroLogger.e("ReferralNetwork", "updateProgram failed", t)
        onResult(null)
    }
}
