package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralResponse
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

/**
 * Retrieves referrals.
 *
 * REST Endpoint: RETRIEVE_REFERRALS
 * Builds the URL via SeldaroConfig.shared().getRestApiEndPointFor and executes via the shared
 * configured seldaroClient. Decodes RetrieveReferralResponse and delivers it via callback.
 *
 * @param request The RetrieveReferralRequest parameters.
 * @param onResult Callback with the RetrieveReferralResponse,
 *   or null on a failed status, a blank body or any error.
 */
internal suspend fun ReferralNetwork.retrieveReferrals(
    request: RetrieveReferralRequest?,
    onResult: (RetrieveReferralResponse?) -> Unit
) {
    // Resolved outside the try, so an endpoint failure propagates to the caller rather than
    // yielding null.
    val apiEndPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "RETRIEVE_REFERRALS")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post {
            method = HttpMethod.Post
            url(apiEndPointUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val bodyText = httpResponse.bodyAsText()
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("ReferralNetwork", "retrieveReferrals: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }

        // A blank body would fail to decode, so it is reported as null without parsing.
        if (bodyText.isBlank()) {
            onResult(null)
            return
        }

        // A JSON null body decodes to null; any parse error falls through to the catch and yields
        // null.
        onResult(json.decodeFromString(RetrieveReferralResponse.serializer().nullable, bodyText))
    } catch (exception: Throwable) {
        // Rethrown so coroutine cancellation is not swallowed, and onResult is never called for
        // it.
        if (exception is CancellationException) throw exception
        SeldaroLogger.e("ReferralNetwork", "retrieveReferrals failed", exception)
        onResult(null)
    }
}
