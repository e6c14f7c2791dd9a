package com.seldaro.ai.agent

/**
 * The structural egress guard for outbound calls.
 *
 * It is a guardrail, not a guarantee. It is pure and deterministic — no UI, no I/O — so a
 * caller runs it before sending and the same verdict falls out for the same input.
 */
class EgressGuard(
    /** Byte ceiling per call. */
    private val maxBytes: Int = 8 * 1024,
    /**
     * Hosts that are reachable. An empty set refuses every non-null host.
     */
    private val allowedHosts: Set<String> = emptySet(),
    /**
     * Optional read-content fingerprints — when set, an outbound payload matching a fingerprint
     * of content the agent read is prompted (`IndexContentDetected`).
     */
    private val readFingerprints: ReadContentFingerprints? = null,
) {

    /**
     * Inspect one outbound [payload] bound for [host]. Order: deny on destination, then size,
     * then credentials, then local paths, then prompt on read content, else allow.
     */
    fun inspect(host: String?, payload: String): EgressVerdict {
        // The host is lowercased but the allowed set is not, so entries must be stored lowercase
        // to match. A null host skips this check.
        if (host != null && host.lowercase() !in allowedHosts) {
            return EgressVerdict.Deny(
                EgressDenialKind.UnapprovedHost,
                "Refused: '$host' is not an approved destination for this provider",
            )
        }

        // The ceiling counts UTF-8 bytes, not characters. "é" takes 2 bytes, so 4,097 of them
        // exceed the 8,192-byte default.
        val size = payload.encodeToByteArray().size
        if (size > maxBytes) {
            return EgressVerdict.Deny(
                EgressDenialKind.ByteCeiling,
                "Refused: outbound payload is $size bytes, over the $maxBytes byte ceiling",
            )
        }

        // The first rule that fires returns, so an oversized payload that also holds a credential
        // is reported only as ByteCeiling.
        CredentialPatterns.firstMatch(payload)?.let {
            return EgressVerdict.Deny(
                EgressDenialKind.CredentialShaped,
                "Refused: outbound payload contains a credential-shaped value ('$it…')",
            )
        }

        localPathIn(payload)?.let {
            return EgressVerdict.Deny(
                EgressDenialKind.AbsolutePath,
                "Refused: outbound payload contains a local filesystem path under '$it'",
            )
        }

        // This rule only prompts and is reached only when no deny rule fired.
        if (readFingerprints != null && readFingerprints.matches(payload)) {
            return EgressVerdict.Prompt(
                "${EgressVerdict.INDEX_CONTENT_DETECTED}: this call would send content the " +
                    "agent read from your machine this conversation",
            )
        }

        return EgressVerdict.Allow
    }

    private fun localPathIn(payload: String): String? {
        // Roots match as plain substrings and the first one found is reported. A drive-root match
        // reports a fixed label, not the matched text.
        LOCAL_ROOTS.firstOrNull { payload.contains(it) }?.let { return it }
        return if (WINDOWS_ROOT.containsMatchIn(payload)) "a Windows drive root" else null
    }

    private companion object {
        /** Home and system directory prefixes that identify a local filesystem path. */
        val LOCAL_ROOTS = listOf("/Users/", "/home/", "/root/", "/etc/", "/var/", "/private/", "/tmp/", "/opt/")

        /** A Windows drive root such as `C:\` (also JSON-escaped, `C:\\`). */
        val WINDOWS_ROOT = Regex("""(?<![A-Za-z])[A-Za-z]:\\""")
    }
}
