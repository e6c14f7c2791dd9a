package com.seldaro.ai.platform

// ── CA chain pins ──────────────────────────────────────────────────────
//
// We pin the intermediate / issuing chain and roots, NOT the leaves, since
// leaf certs are short-lived and rotate often.
val LETS_ENCRYPT_ROOTS = listOf(
    CaPins.ISRG_ROOT_X1,     // ISRG Root X1
    CaPins.ISRG_ROOT_X2,     // ISRG Root X2
    CaPins.ISRG_ROOT_YE,     // ISRG Root YE
    CaPins.ISRG_ROOT_YR,     // ISRG Root YR
)

val GOOGLE_TRUST_SERVICES_ROOTS = listOf(
    CaPins.GTS_ROOT_R1,
    CaPins.GTS_ROOT_R2,
    CaPins.GTS_ROOT_R3,
    CaPins.GTS_ROOT_R4,
    CaPins.GLOBALSIGN_ECC_ROOT_R4,
)

val SSLCOM_ROOTS = listOf(
    CaPins.SSLCOM_TLS_ECC_ROOT_2022,
    CaPins.SSLCOM_TLS_RSA_ROOT_2022,
    CaPins.SSLCOM_TLS_TRANSIT_ECC_R2,
    CaPins.SSLCOM_TLS_TRANSIT_RSA_R2,
)

val SECTIGO_ROOTS = listOf(
    CaPins.SECTIGO_PUBLIC_SERVER_ROOT_E46,
    CaPins.SECTIGO_PUBLIC_SERVER_ROOT_R46,
    CaPins.USERTRUST_ECC_ROOT,
    CaPins.USERTRUST_RSA_ROOT,
)

val AMAZON_TRUST_SERVICES_ROOTS = listOf(
    CaPins.AMAZON_ROOT_CA_1,
    CaPins.AMAZON_ROOT_CA_2,
    CaPins.AMAZON_ROOT_CA_3,
    CaPins.AMAZON_ROOT_CA_4,
    CaPins.STARFIELD_SERVICES_ROOT_G2,
)

// Cloudflare zones may be issued by several CAs; accept the roots of each.
val CLOUDFLARE_EDGE_ROOTS = LETS_ENCRYPT_ROOTS +
    GOOGLE_TRUST_SERVICES_ROOTS +
    SSLCOM_ROOTS +
    SECTIGO_ROOTS

private fun seldaroApiHost(): String =
    "https://api.vendor.example".substringAfter("://", "https://api.vendor.example")
        .substringBefore('/')
        .substringBefore(':')

// Pins starting with this prefix are placeholders, not real fingerprints.
private const val PIN_PLACEHOLDER_PREFIX = "PIN_PLACEHOLDER_"

/**
 * The prefix match is case-sensitive.
 */
internal fun String.isPinPlaceholder(): Boolean = this.startsWith(PIN_PLACEHOLDER_PREFIX)

/**
 * Normalize a caller-provided pin map:
 *   - host key lowercased
 *   - `sha256/` prefix stripped
 *   - placeholder pins filtered out
 *   - hosts whose pin list ends up empty after filtering are dropped
 *
 * Returns an empty map to signal "leave pinning to system trust."
 */
fun normalizePinsByHost(pinsByHost: Map<String, List<String>>): Map<String, Set<String>> {
    // Hosts are keyed lowercased, so "API.x.com" and "api.x.com" merge into one set, and duplicate
    // pins collapse.
    val out = mutableMapOf<String, MutableSet<String>>()
    for ((host, pins) in pinsByHost) {
        // Placeholders are matched before "sha256/" is removed, so only bare placeholder strings
        // are filtered out.
        val cleaned = pins
            .filterNot { it.isPinPlaceholder() }
            .map { it.removePrefix("sha256/") }
        // A host left with no pins is omitted rather than mapped to an empty set. A fully empty
        // result means system trust.
        if (cleaned.isEmpty()) continue
        out.getOrPut(host.lowercase()) { mutableSetOf() }.addAll(cleaned)
    }
    return out
}

/**
 * Log a warning if any entry of [productionCertPins] is still a placeholder.
 */
fun warnIfPinsAreUnset() {
    // Each host/pin pair is one entry, so the count is of entries, and a host may be listed more
    // than once.
    val placeholderHosts = productionCertPins()
        .flatMap { hp -> hp.sha256Pins.map { hp.host to it } }
        .filter { it.second.isPinPlaceholder() }
    if (placeholderHosts.isNotEmpty()) {
        val hosts = placeholderHosts.joinToString(", ") { it.first }
        Logger.w(
            "CertPinning",
            "TLS pins are still PIN_PLACEHOLDER for ${placeholderHosts.size} entries ($hosts). " +
                "Pin enforcement is disabled until real fingerprints land. See CertPinning.kt " +
                "— replace before release.",
        )
    }
}

/**
 * Each host list puts the issuing intermediates first, then the root set of the issuing CA family.
 */
val pinnedHosts: List<HostPins> = listOf(
    // Backend behind Cloudflare. Pin the edge issuing CA, not the origin leaf.
    HostPins(seldaroApiHost(), listOf(CaPins.LE_YE1) + CLOUDFLARE_EDGE_ROOTS),
    HostPins("api.anthropic.com", listOf(CaPins.GTS_WE1, CaPins.GTS_WR1) + CLOUDFLARE_EDGE_ROOTS),
    HostPins("api.openai.com", listOf(CaPins.GTS_WE1, CaPins.GTS_WR1) + CLOUDFLARE_EDGE_ROOTS),
    HostPins("generativelanguage.googleapis.com", listOf(CaPins.GTS_WE2, CaPins.GTS_WR2) + GOOGLE_TRUST_SERVICES_ROOTS),
    HostPins("api.deepseek.com", listOf(CaPins.AMAZON_RSA_2048_M01) + AMAZON_TRUST_SERVICES_ROOTS),
    HostPins("api.groq.com", listOf(CaPins.GTS_WE1, CaPins.GTS_WR1) + CLOUDFLARE_EDGE_ROOTS),
    HostPins("api.mistral.ai", listOf(CaPins.GTS_WE1, CaPins.GTS_WR1) + CLOUDFLARE_EDGE_ROOTS),
)
