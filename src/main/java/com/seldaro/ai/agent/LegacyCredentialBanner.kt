package com.seldaro.ai.agent

/**
 * Tells the user they are still on the original shared MCP token, and how many days it has left.
 */
data class LegacyCredentialBanner(
    val tokenId: String,
    val daysRemaining: Long,
    val expired: Boolean,
) {
    /** The text a UI shows for this banner. */
    val message: String
        get() =
            if (expired) {
                "Your original shared MCP token has expired and no longer authenticates anything. " +
                    "Issue a per-client credential in Settings → MCP Clients to reconnect your editors."
            } else {
                "You are still using the original shared MCP token. Anyone holding it authenticates as " +
                    "everyone: it carries no tenant and cannot be attributed to a particular client, so " +
                    "tenancy for those callers is advisory, not enforced. Upgrading did not change that — " +
                    "revoking is what ends it. It stops working on its own in $daysRemaining " +
                    "day(s). Issue per-client credentials in Settings → MCP Clients, then revoke the " +
                    "shared token: every client still configured with it stops working at that moment, " +
                    "and it is not re-created on the next launch."
            }
}
