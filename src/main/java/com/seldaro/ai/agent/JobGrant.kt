package com.seldaro.ai.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A **job grant**: the scoped identity and capability envelope a headless job runs under.
 *
 * @property businessId the tenant the job acts as. Blank means none (see [toPrincipal]).
 * @property appId the client app the job runs under.
 * @property aiScopes the `aiScopes` allowlist the client may invoke.
 * @property grants the **capability ceiling**, enforced by [JobGrantApprovalPort]: a capability
 *   outside this set is refused outright.
 * @property tokenId the grant's `jti`.
 * @property expiresAtMs the grant's expiry, epoch-ms. `0` means it never expires.
 */
data class JobGrant(
    val businessId: String,
    val appId: String,
    val aiScopes: Set<String>,
    val grants: Set<Capability>,
    val tokenId: String,
    val expiresAtMs: Long,
) {
    /** Whether the grant has expired at [nowMs]. A zero [expiresAtMs] never expires. */
    fun isExpired(nowMs: Long): Boolean = expiresAtMs != 0L && nowMs >= expiresAtMs

    /** Whether [capability] is inside this grant's ceiling. */
    fun permits(capability: Capability): Boolean = capability in grants

    /**
     * Render this grant as the [Principal] a job run acts under, on the [ToolSurfaceId.HEADLESS]
     * surface. A blank [businessId] becomes `null`.
     */
    fun toPrincipal(traceId: String? = null): Principal = Principal(
        appId = appId,
        businessId = businessId.ifBlank { null },
        aiScopes = aiScopes,
        tokenId = tokenId,
        surface = ToolSurfaceId.HEADLESS,
        traceId = traceId,
    )

    companion object {
        /** The `businessId` claim on the grant JWT. */
        const val CLAIM_BUSINESS_ID = "businessId"

        /** The `appId` claim on the grant JWT. */
        const val CLAIM_APP_ID = "appId"

        /** The `aiScopes` claim on the grant JWT. */
        const val CLAIM_AI_SCOPES = "aiScopes"

        /** The `grants` claim on the grant JWT — the capability ceiling. */
        const val CLAIM_GRANTS = "grants"

        /** The `jti` claim on the grant JWT. */
        const val CLAIM_JTI = "jti"

        /** The `exp` (epoch-seconds) claim on the grant JWT. */
        const val CLAIM_EXP = "exp"

        /**
         * Read a grant from a JWT payload, **without verifying the signature**.
         *
         * Returns `null` when the input is blank, is not a three-segment compact JWT, the payload is
         * not base64url-encoded JSON object, the `exp` claim is missing or not a number, or that
         * `exp` has already passed at [nowMs].
         */
        fun parseUnverified(jwt: String?, nowMs: Long): JobGrant? {
            // A null token and one that is blank after trimming both end the parse here, so
            // callers can pass an absent value without checking it first.
            val token = jwt?.trim() ?: return null
            if (token.isEmpty()) return null
            // Only the payload segment is read. The other two must exist but are never inspected,
            // and empty segments still count, so "a..b" has three parts.
            val parts = token.split('.')
            if (parts.size != 3) return null

            val payloadBytes = decodeBase64Url(parts[1]) ?: return null
            // Invalid JSON throws and is caught here. Valid JSON that is not an object casts to
            // null. Both make the parse return null.
            val claims = runCatching {
                Json.parseToJsonElement(payloadBytes.decodeToString()) as? JsonObject
            }.getOrNull() ?: return null

            // `exp` is epoch-seconds on the wire, normalised to epoch-ms.
            val expSeconds = (claims[CLAIM_EXP] as? JsonPrimitive)?.longOrNull ?: return null

            // Reaching exp exactly counts as expired, as in isExpired. For any non-negative nowMs,
            // an exp of 0 is refused here, so a parsed grant never carries the never-expires
            // value. For example, exp 1700 becomes 1_700_000 ms.
            if (nowMs >= expSeconds * 1_000L) return null

            // Every claim but exp is optional. Missing strings become "" and missing arrays become
            // empty sets, so a token with only exp yields a grant that permits nothing.
            return JobGrant(
                businessId = claims.stringOrEmpty(CLAIM_BUSINESS_ID),
                appId = claims.stringOrEmpty(CLAIM_APP_ID),
                aiScopes = claims.stringSet(CLAIM_AI_SCOPES),
                // Unknown capability names are dropped rather than failing the parse.
                grants = claims.stringSet(CLAIM_GRANTS)
                    .mapNotNull { name -> Capability.entries.firstOrNull { it.name == name } }
                    .toSet(),
                tokenId = claims.stringOrEmpty(CLAIM_JTI),
                expiresAtMs = expSeconds * 1_000L,
            )
        }
    }
}
