package com.seldaro.core.network.socket

import io.ktor.http.encodeURLParameter
import kotlin.random.Random

/** Floor for the jitter lower bound. */
const val MIN_RECONNECT_DELAY_MS = 250L

/** First delay is [baseDelayMs]; each retry doubles (base 1s: 1s, 2s, 4s... capped). */
fun computeReconnectDelay(attempt: Int, baseDelayMs: Long = 1000L, maxDelayMs: Long = 30000L): Long {
    // Capping the shift at 30 bounds the doubling. With the defaults, attempt 5 gives 32000, which
    // is capped to 30000.
    val exponent = attempt.coerceAtMost(30)
    val backoff = baseDelayMs * (1L shl exponent)
    return minOf(backoff, maxDelayMs)
}

/**
 * Full-jitter delay: uniform between a small floor and the capped backoff.
 */
fun jitteredReconnectDelay(
    attempt: Int,
    baseDelayMs: Long = 1000L,
    maxDelayMs: Long = 30000L,
    random: Random = Random.Default,
): Long {
    val capped = computeReconnectDelay(attempt, baseDelayMs, maxDelayMs)
    val floor = minOf(MIN_RECONNECT_DELAY_MS, capped)
    // When the capped delay is at or below the 250 ms floor, it is returned without jitter.
    if (capped <= floor) return capped
    // nextLong's bound is exclusive, so the +1 lets capped itself be drawn. A capped delay of 4000
    // gives 250..4000.
    return floor + random.nextLong(capped - floor + 1)
}

/**
 * Builds the gateway connect URL: normalises the path to `/ws/connect` and
 * appends the URL-encoded query parameters, skipping blank optional ones.
 */
fun buildSocketConnectUrl(
    baseEndpoint: String,
    token: String,
    deviceId: String,
    appId: String,
    businessId: String? = null,
    platform: String? = null,
    appType: String? = null,
): String {
    val trimmed = baseEndpoint.trimEnd('/')
    val wsUrl = when {
        trimmed.endsWith("/ws/connect") -> trimmed
        trimmed.endsWith("/ws") -> "$trimmed/connect"
        else -> "$trimmed/ws/connect"
    }
    val params = buildList {
        // Token and deviceId are always sent, even when blank. Only the other parameters are
        // dropped when blank.
        add("token" to token)
        add("deviceId" to deviceId)
        if (appId.isNotBlank()) add("appId" to appId)
        if (!businessId.isNullOrBlank()) add("businessId" to businessId)
        if (!platform.isNullOrBlank()) add("platform" to platform)
        if (!appType.isNullOrBlank()) add("appType" to appType)
    }
    val query = params.joinToString("&") { (k, v) ->
        "${k.encodeURLParameter()}=${v.encodeURLParameter()}"
    }
    return "$wsUrl?$query"
}
