@file:JvmName("TelemetryKt")

package com.seldaro.ai.telemetry

import kotlin.random.Random
import kotlinx.serialization.json.Json

/**
 * Client-side scrub guard for telemetry egress: paths, URLs, emails, IPs, tokens, and bare long
 * hex are treated as PII, and empty strings or anything over [MAX_PROPERTY_LEN] chars are
 * rejected.
 */
private val EMAIL_RE = Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")
private val IPV4_RE = Regex("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b")
/**
 * A run of 17 or more hex digits is rejected; a 16-digit run such as "0123456789abcdef" still
 * passes.
 */
private val LONG_HEX_RE = Regex("[0-9a-fA-F]{17,}")
private val SECRET_KEY_RE = Regex("(?:sk|pk|rk)[-_][A-Za-z0-9_-]{8,}")
private val SECRET_HINTS = listOf(
    "ghp_", "gho_", "ghu_", "ghs_", "ghr_", "github_pat_",
    "xoxb-", "xoxp-", "xoxa-", "xoxr-", "glpat-",
    "AKIA", "ASIA", "AIza", "ya29.", "eyJ", "Bearer ",
)
private val URL_TLD_HINTS = listOf(".com", ".io", ".net", ".org", ".dev", ".app")
private const val MAX_PROPERTY_LEN = 200

internal val TelemetryJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

fun String.looksLikePii(): Boolean {
    // Reject an empty string and anything over the 200-char cap.
    if (length < 1 || length > MAX_PROPERTY_LEN) return true

    // Tabs and line breaks point to multi-line free text.
    if (any { it == '\n' || it == '\r' || it == '\t' }) return true
    // Looks like a URL or a local/host endpoint.
    if (contains("://")) return true
    if (contains("localhost:", ignoreCase = true)) return true
    // This is a substring match, so a word like "x.community" is rejected for containing ".com".
    if (URL_TLD_HINTS.any { contains(it, ignoreCase = true) }) return true
    // Filesystem paths (POSIX or Windows).
    if (contains("/")) return true
    if (contains("\\")) return true
    // Emails, IPv4 hosts.
    if (EMAIL_RE.containsMatchIn(this)) return true
    if (IPV4_RE.containsMatchIn(this)) return true
    // Known token prefixes, then sk-/pk-/rk- keys, then bare long hex (hashes / raw ids).
    if (SECRET_HINTS.any { contains(it, ignoreCase = true) }) return true
    if (SECRET_KEY_RE.containsMatchIn(this)) return true
    if (LONG_HEX_RE.containsMatchIn(this)) return true

    return false
}

/** 24-char random install id. */
internal fun generateInstallId(): String {
    val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
    // 24 picks from 36 symbols give 36^24 ids, about 124 bits.
    return (1..24).map { chars[Random.nextInt(chars.length)] }.joinToString("")
}
