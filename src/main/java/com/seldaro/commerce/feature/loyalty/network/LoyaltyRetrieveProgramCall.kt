/*
 * Fetches a loyalty program by posting the request as JSON to the loyalty retrieve_program
 * endpoint and passes the decoded program, or null, to onResult. The steps mirror the redeem call:
 * a blank body, a failed status and caught errors all report null, and cancellation is rethrown.
 */
package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.LoyaltyProgramResponse
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest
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

/** Loyalty retrieve program call. */
internal suspend fun LoyaltyCommerceNetwork.performRetrieveProgram(
    request: RetrieveLoyaltyProgramRequest?,
    onResult: (LoyaltyProgramResponse?) -> Unit
) {
    val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/retrieve_program")
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(path) { contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request) }
        val responseData = response.bodyAsText()
        // Blank bodies are rejected before the status is read, so an empty 2xx reply also reports
        // null.
        if (responseData.isBlank()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "retrieveProgram: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("LoyaltyCommerceNetwork", "retrieveProgram: success")
        if (response.status.isSuccess()) {
            // A literal JSON null in a 2xx body decodes to null but still sets delivered. A decode
            // error leaves delivered false and ends in the catch block with a null result.
            onResult(json.decodeFromString<LoyaltyProgramResponse?>(responseData).also { delivered = true })
        } else {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "retrieveProgram: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: Throwable) {
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e("LoyaltyCommerceNetwork", "retrieveProgram failed: ${e.message}", e)
        onResult(null)
    }
}
