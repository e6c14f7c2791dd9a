package com.seldaro.ai.agent

import com.seldaro.ai.platform.CredentialStorage
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Per-client MCP bearer credentials.
 *
 * This store issues distinct per-client tokens in one list under [KEY_CREDENTIALS],
 * presented bearers are checked via [verify], and the legacy shared token
 * ([LEGACY_KEY]) is grandfathered with a 90-day expiry so an existing install keeps
 * working but is flagged and time-boxed until rotated. The legacy token can be
 * [revokeLegacy]-revoked independently and re-enabled via [rotateSharedToken].
 *
 * Both token families persist in [CredentialStorage]. A successful legacy-token
 * [verify] appends a [ToolAuditEvent] when an audit sink is present.
 */
class McpClientCredentialStore(
    private val credentialStorage: CredentialStorage,
    private val now: () -> Long,
    private val audit: ToolAuditSink? = null,
    private val secretFactory: () -> String = { newCredentialSecret() },
) {

    // ignoreUnknownKeys lets stored records with extra fields still decode; encodeDefaults writes
    // fields such as legacy and expiresAt even when they hold their defaults.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Every issued client credential. Unreadable storage behaves as empty. */
    fun list(): List<McpClientCredential> {
        val raw = credentialStorage.get(KEY_CREDENTIALS)?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        // A decode failure yields an empty list, so the next persist overwrites the stored list
        // and every earlier credential is lost.
        return runCatching { json.decodeFromString(ListSerializer(McpClientCredential.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    /** Issue a new per-client token; persists and returns it with a fresh token id. */
    fun issue(
        clientId: String,
        appId: String = "",
        businessId: String? = null,
        aiScopes: Set<String> = emptySet(),
        ttlDays: Long? = null,
    ): McpClientCredential {
        val start = now()
        // Expiry is in milliseconds: ttlDays = 30 gives start + 30 × 86_400_000 = start +
        // 2_592_000_000.
        val credential = McpClientCredential(
            clientId = clientId,
            tokenId = newTokenId(),
            secret = secretFactory(),
            appId = appId,
            businessId = businessId,
            aiScopes = aiScopes,
            issuedAtMs = start,
            // 0 means no expiry.
            expiresAtMs = ttlDays?.let { start + it * 86_400_000L } ?: 0L,
        )
        // One live token per client: any previous token for the same client is replaced.
        val kept = list().filterNot { it.clientId == clientId }
        // Issuing with clientId "legacy-shared-bearer" also replaces the migrated legacy entry.
        persist(kept + credential)
        return credential
    }

    /** Revoke a token id. Returns true if it existed. */
    fun revoke(tokenId: String): Boolean {
        val all = list()
        val kept = all.filterNot { it.tokenId == tokenId }
        // Equal sizes mean nothing matched; any duplicate token ids would all be removed together.
        if (kept.size == all.size) return false
        // Revoking the legacy entry by id also drops its stored secret and blocks re-migration.
        if (all.any { it.tokenId == tokenId && it.legacy }) {
            credentialStorage.delete(LEGACY_KEY)
            credentialStorage.set(KEY_LEGACY_REVOKED, REVOKED_MARKER)
        }
        persist(kept)
        return true
    }

    /**
     * Revoke the shared legacy bearer (marked [McpClientCredential.legacy]). Per-client
     * tokens are untouched. Returns true if a legacy entry was present and removed.
     *
     * This removes the stored secret and leaves a durable marker that blocks
     * [migrateLegacyToken] from silently re-migrating it.
     */
    fun revokeLegacy(): Boolean {
        // Look up the legacy entry before deleting anything. The marker is written even when no
        // entry exists, so this can return false yet still block later migration.
        val legacy = list().firstOrNull { it.legacy }
        credentialStorage.delete(LEGACY_KEY)
        credentialStorage.set(KEY_LEGACY_REVOKED, REVOKED_MARKER)
        return legacy != null && revoke(legacy.tokenId)
    }

    /** True once the shared bearer has been explicitly revoked. */
    fun sharedBearerRevoked(): Boolean = credentialStorage.get(KEY_LEGACY_REVOKED) == REVOKED_MARKER

    /**
     * Rotate the shared token: drop the old legacy credential, persist a fresh secret,
     * and return the new credential. Clears any prior revocation so it works again.
     * The old secret no longer matches any stored credential.
     */
    fun rotateSharedToken(): McpClientCredential {
        // Remove only the old legacy entry; keep explicit per-client tokens.
        val kept = list().filterNot { it.legacy }
        // The old legacy entry is removed before the new secret is made, so if secretFactory
        // throws, no legacy credential remains.
        persist(kept)
        // Clearing the marker first keeps migrateLegacyToken from deleting the new secret stored
        // below.
        credentialStorage.delete(KEY_LEGACY_REVOKED)
        val secret = secretFactory()
        credentialStorage.set(LEGACY_KEY, secret)
        val start = now()
        // 7_776_000_000 ms = 90 × 86_400_000, the 90-day grace period.
        val legacy = McpClientCredential(
            clientId = "legacy-shared-bearer",
            tokenId = newTokenId(),
            secret = secret,
            appId = "",
            businessId = null,
            aiScopes = emptySet(),
            issuedAtMs = start,
            // 90-day grace period.
            expiresAtMs = start + 7_776_000_000L,
            legacy = true,
        )
        persist(kept + legacy)
        return legacy
    }

    /**
     * Migrate an existing legacy shared bearer secret (if one is stored and no
     * legacy entry exists yet) into the credential store, marked
     * [McpClientCredential.legacy] with an expiry 90 days from [now].
     * Idempotent: a second call after migration is a no-op. Returns the
     * credential created, or null if there was nothing to migrate.
     */
    fun migrateLegacyToken(): McpClientCredential? {
        // Don't resurrect a revoked shared bearer from the stored secret.
        if (sharedBearerRevoked()) {
            // Also drop any stored secret, so revocation still holds if the list is lost and
            // migration runs again.
            credentialStorage.delete(LEGACY_KEY)
            return null
        }
        val all = list()
        // An existing legacy entry makes repeated calls return null.
        if (all.any { it.legacy }) return null
        val secret = credentialStorage.get(LEGACY_KEY)?.takeIf { it.isNotBlank() } ?: return null

        val start = now()
        val credential = McpClientCredential(
            clientId = "legacy-shared-bearer",
            tokenId = newTokenId(),
            secret = secret,
            appId = "",
            businessId = null,
            aiScopes = emptySet(),
            issuedAtMs = start,
            // 90-day grace period.
            expiresAtMs = start + 7_776_000_000L,
            legacy = true,
        )
        persist(all + credential)
        return credential
    }

    /**
     * Verify a presented bearer against the store. Returns the matching credential or
     * null. Rejects expired credentials (a legacy one past its grace period included).
     * The comparison is constant-time. On a successful legacy-token auth it emits a
     * [ToolTrustTier.UserAddedLocal] audit entry so the grandfathered token is not
     * invisible.
     */
    suspend fun verify(presented: String, surface: ToolSurfaceId): McpClientCredential? {
        // Rejecting blanks here means a blank presented bearer never reaches the secret
        // comparison.
        if (presented.isBlank()) return null
        val at = now()
        // Only the first matching secret is used; if it has expired, later entries are not tried.
        val credential = list().firstOrNull { constantTimeEquals(presented, it.secret) } ?: return null
        if (credential.isExpired(at)) return null
        if (credential.legacy) {
            // Audit happens only after the expiry check, so it records allowed uses only.
            audit?.record(ToolAuditEvent(
                eventName = McpClientCredential.EVENT_LEGACY_TOKEN_USED,
                toolName = credential.clientId,
                providerId = credential.clientId,
                providerTier = ToolTrustTier.UserAddedLocal,
                surface = surface,
                capabilities = emptySet(),
                decision = "allow",
                argDigest = "-",
                principalTokenId = credential.tokenId,
                outcome = "legacy shared bearer token; no tenancy; expires in ${credential.daysRemaining(at)} day(s)",
            ))
        }
        return credential
    }

    /** The migrated legacy banner state for the host UI, or null if there is no legacy token. */
    fun legacyBanner(): LegacyCredentialBanner? {
        val legacy = list().firstOrNull { it.legacy } ?: return null
        val at = now()
        return LegacyCredentialBanner(
            tokenId = legacy.tokenId,
            daysRemaining = legacy.daysRemaining(at) ?: 0,
            expired = legacy.isExpired(at),
        )
    }

    // Each write replaces the whole stored list under KEY_CREDENTIALS.
    private fun persist(credentials: List<McpClientCredential>) {
        credentialStorage.set(
            KEY_CREDENTIALS,
            json.encodeToString(ListSerializer(McpClientCredential.serializer()), credentials),
        )
    }

    companion object {
        const val KEY_CREDENTIALS = "mcp_client_credentials"
        // The legacy shared bearer secret, stored separately from per-client tokens.
        const val LEGACY_KEY = "mcp_bearer_token"
        // Durable record that the shared bearer was revoked, so migration can't resurrect it.
        const val KEY_LEGACY_REVOKED = "mcp_shared_bearer_revoked"
        const val REVOKED_MARKER = "revoked"
    }
}
