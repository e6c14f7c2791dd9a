package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * A scoped, per-client MCP credential record.
 */
@Serializable
data class McpClientCredential(
    /** Machine-client identity. */
    val clientId: String,

    /** Public token id (see [newTokenId]). */
    val tokenId: String,

    /** The client secret (see [newCredentialSecret]). */
    val secret: String,

    val appId: String = "",

    val businessId: String? = null,

    /**
     * The tool/prefix scopes this client is allowed to exercise.
     * Empty set = no tool scopes for this client.
     */
    val aiScopes: Set<String> = emptySet(),

    /** Lifecycle: when the credential was issued. 0 = unset. */
    val issuedAtMs: Long = 0L,

    /** Lifecycle: hard expiry. 0 = no expiry (never). */
    val expiresAtMs: Long = 0L,

    /** True only for the synthetic legacy shared-bearer credential. */
    val legacy: Boolean = false,
) {
    /** True when [expiresAtMs] is set and [nowMs] has reached/passed it. */
    fun isExpired(nowMs: Long): Boolean = expiresAtMs != 0L && nowMs >= expiresAtMs

    /** Whole days remaining before expiry (0 once expired); null when there is no expiry. */
    fun daysRemaining(nowMs: Long): Long? {
        // A zero expiry means never expires, so there is no day count to report.
        if (expiresAtMs == 0L) return null
        // Integer division truncates, so 36 hours left gives 1 and anything under a day gives 0,
        // the same as expired. Past expiry the difference is negative and is clamped to 0.
        return ((expiresAtMs - nowMs) / MILLIS_PER_DAY).coerceAtLeast(0L)
    }

    /**
     * The per-request [Principal] this credential grants: the credential's
     * [aiScopes] plus this request's own [surface].
     */
    fun toPrincipal(surface: ToolSurfaceId): Principal =
        Principal(appId = appId, businessId = businessId, aiScopes = aiScopes, tokenId = tokenId, surface = surface)

    companion object {
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
        const val MILLIS_PER_DAY: Long = 24L * 60L * 60L * 1000L

        /** Audit event subject emitted when the legacy shared-bearer token is used. */
        const val EVENT_LEGACY_TOKEN_USED: String = "legacy_token_used"

        /** The synthetic `clientId` carried by the legacy shared-bearer credential. */
        const val LEGACY_CLIENT_ID: String = "legacy-shared-bearer"

        /** Credential lifetime, in days. */
        const val LEGACY_TTL_DAYS: Long = 90L
    }
}
