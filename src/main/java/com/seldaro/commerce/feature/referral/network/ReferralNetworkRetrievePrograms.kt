package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramResponse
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
 * Retrieves referral programs.
 *
 * REST Endpoint: RETRIEVE_REFERRAL_PROGRAM
 * Builds the URL via SeldaroConfig.shared().getRestApiEndPointFor and executes via the shared
 * configured seldaroClient. Decodes RetrieveReferralProgramResponse and delivers it via callback.
 *
 * @param request The RetrieveReferralProgramRequest parameters.
 * @param onResult Callback with the RetrieveReferralProgramResponse,
 *   or null on a failed status, a blank body or any error.
 */
internal suspend fun ReferralNetwork.retrievePrograms(
    request: RetrieveReferralProgramRequest?,
    onResult: (RetrieveReferralProgramResponse?) -> Unit
) {
    // Built outside the try, so a failure resolving the endpoint reaches the caller as an
    // exception instead of a null result.
    val apiEndPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/referral/", "RETRIEVE_REFERRAL_PROGRAM")
    try {
        // A new key per call, so each invocation counts as a distinct request.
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
            SeldaroLogger.e("ReferralNetwork", "retrievePrograms: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }

        if (bodyText.isBlank()) {
            onResult(null)
            return
        }

        // The nullable serializer turns a literal JSON null body into a null result; malformed
        // JSON throws and ends in the catch.
        onResult(json.decodeFromString(RetrieveReferralProgramResponse.serializer().nullable, bodyText))
    } catch (exception: Throwable) {
        // Cancellation is rethrown so the coroutine stops; every other error is logged and
        // reported as null.
        if (exception is CancellationException) throw exception
        SeldaroLogger.e("ReferralNetwork", "retrievePrograms failed", exception)
        onResult(null)
    }
}
