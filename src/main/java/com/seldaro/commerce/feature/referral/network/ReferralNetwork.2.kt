package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramResponse
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private const val TAG = "ReferralNetwork"

// ───────────────────────────────────────────────────────────────────────────
// ReferralNetwork — REST calls for the Referral module.
//
// Each call posts JSON with a fresh Idempotency-Key header and reports the
// decoded response, or null on HTTP error, empty body or failure.
// ───────────────────────────────────────────────────────────────────────────

internal class ReferralNetwork(val json: Json) {

    // ── Create Referral Program ────────────────────────────────────────────

    internal suspend fun createProgram(
        request: CreateReferralProgramRequest,
        onResult: (CreateReferralProgramResponse?) -> Unit,
    ) {
        // The endpoint lookup sits outside the try, so a failure there reaches the caller as an
        // exception rather than as onResult(null).
        coroutineScope {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/referral/",
                "CREATE_REFERRAL_PROGRAM",
            )
            try {
                // A new key is drawn on every call, so calling createProgram twice counts as two
                // separate requests.
                val key = IdempotencyKey.fresh()
                val statement = seldaroClient.preparePost(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val response = statement.execute()
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createProgram: HTTP ${response.status.value}")
                    return@coroutineScope onResult(null)
                }
                // An empty or whitespace body gives null without logging, since decoding it would
                // throw.
                if (text.isBlank()) return@coroutineScope onResult(null)
                // Decoding into a nullable type turns a literal JSON null into null. A malformed
                // body throws and is logged below.
                onResult(json.decodeFromString<CreateReferralProgramResponse?>(text))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "createProgram failed", t)
                onResult(null)
            }
        }
    }

    // ── Create Referral ────────────────────────────────────────────────────

    internal suspend fun createReferral(
        request: CreateReferralRequest,
        onResult: (CreateReferralResponse?) -> Unit,
    ) {
        coroutineScope {
            // Outside the try as in createProgram, so an endpoint lookup failure propagates to the
            // caller.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/referral/",
                "CREATE_REFERRAL",
            )
            try {
                // A fresh key per call, as in createProgram.
                val key = IdempotencyKey.fresh()
                val statement = seldaroClient.preparePost(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val response = statement.execute()
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createReferral: HTTP ${response.status.value}")
                    return@coroutineScope onResult(null)
                }
                if (text.isBlank()) return@coroutineScope onResult(null)
                onResult(json.decodeFromString<CreateReferralResponse?>(text))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "createReferral failed", t)
                onResult(null)
            }
        }
    }
}
