package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeResponse
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CompleteReferralResponse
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
import kotlinx.serialization.json.Json

/**
 * Drives `/api/referral/`. Every call sends a freshly minted Idempotency-Key
 * so a retried request is not applied twice.
 */
class ReferralNetwork(val json: Json) {
    /**
     * Callers get null for any failure: a non-2xx status, a blank body, a JSON literal null,
     * malformed JSON or a network error. These cases cannot be told apart.
     */
    suspend fun applyReferralCode(
        request: ApplyReferralCodeRequest,
        onResult: (ApplyReferralCodeResponse?) -> Unit
    ) {
        // This lookup sits outside the try, so an exception here reaches the caller instead of
        // onResult(null).
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(REFERRAL_REST_API_PATH, "APPLY_REFERRAL_CODE")
        try {
            val key = IdempotencyKey.fresh() // one per call; reused nowhere
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ReferralNetwork", "applyReferralCode: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The nullable serializer lets a body of "null" decode to null instead of throwing.
            onResult(if (body.isBlank()) null else json.decodeFromString(ApplyReferralCodeResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops. Otherwise the catch below
            // would report it as an ordinary failure with onResult(null).
            if (t is CancellationException) throw t
            SeldaroLogger.e("ReferralNetwork", "applyReferralCode failed", t)
            onResult(null)
        }
    }

    suspend fun completeReferral(
        request: CompleteReferralRequest,
        onResult: (CompleteReferralResponse?) -> Unit
    ) {
        // This lookup is outside the try, just as in applyReferralCode.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(REFERRAL_REST_API_PATH, "COMPLETE_REFERRAL")
        try {
            val key = IdempotencyKey.fresh() // one per call; reused nowhere
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ReferralNetwork", "completeReferral: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(if (body.isBlank()) null else json.decodeFromString(CompleteReferralResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Cancellation must propagate here too.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ReferralNetwork", "completeReferral failed", t)
            onResult(null)
        }
    }

    private companion object {
        const val REFERRAL_REST_API_PATH = "/api/referral/"
        const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"
    }
}
