package com.seldaro.ai.policy

import com.seldaro.ai.auth.SubscriptionTier

/** Feature key that grants audit-log access when present in the plan's features. */
const val AUDIT_LOG_FEATURE_KEY = "auditlog"

/** Default number of rows per audit-log page. */
const val AUDIT_LOG_PAGE_SIZE = 25

/**
 * Whether the current viewer may open the audit log.
 *
 * Access is granted when any of these holds:
 *  - the tier is `TEAM`,
 *  - the plan's `features` list carries the `auditlog` key,
 *  - the plan name contains "team".
 *
 * A denied verdict is returned only when entitlements actually carry data; otherwise
 * the result is unknown.
 */
fun auditLogAccess(entitlements: EntitlementSummary?, tier: SubscriptionTier): AuditLogAccess =
    when {
        // The tier check runs before the null check, so TEAM is granted even when no entitlements
        // have loaded.
        tier == SubscriptionTier.TEAM -> AuditLogAccess.Granted
        entitlements == null -> AuditLogAccess.Unknown
        // Keys are normalized on the plan side only, which the constant already matches.
        entitlements.features.any { it.normalizeFeatureKey() == AUDIT_LOG_FEATURE_KEY } ->
            AuditLogAccess.Granted
        // The Team plan name also grants access.
        entitlements.planName.contains("team", ignoreCase = true) -> AuditLogAccess.Granted
        // All-default entitlements, such as a summary decoded from an empty payload, give Unknown
        // instead of Denied, so missing data never reads as a refusal.
        entitlements.hasData -> AuditLogAccess.Denied
        else -> AuditLogAccess.Unknown
    }

/** Collapse case and punctuation so `Audit_Log`, `audit-log` and `auditlog` all match. */
private fun String.normalizeFeatureKey(): String =
    lowercase().filter { it.isLetterOrDigit() }

/** Keeps entries matching the given actor and action; a null filter matches everything. */
fun filterAuditLog(
    entries: List<AuditLogEntry>,
    actor: String? = null,
    action: String? = null,
): List<AuditLogEntry> {
    if (actor == null && action == null) return entries
    return entries.filter { entry ->
        (actor == null || entry.actor == actor) &&
            (action == null || entry.action == action)
    }
}

/** Distinct, sorted, non-blank actors present in [entries]. */
fun auditActors(entries: List<AuditLogEntry>): List<String> =
    entries.asSequence().map { it.actor }.filter { it.isNotBlank() }.distinct().sorted().toList()

/** Distinct, sorted, non-blank actions present in [entries]. */
fun auditActions(entries: List<AuditLogEntry>): List<String> =
    entries.asSequence().map { it.action }.filter { it.isNotBlank() }.distinct().sorted().toList()

/** Total page count for `total` entries at [pageSize] rows per page; never below 1. */
fun auditPageCount(total: Int, pageSize: Int = AUDIT_LOG_PAGE_SIZE): Int =
    if (pageSize <= 0 || total <= 0) 1 else (total + pageSize - 1) / pageSize

/**
 * Zero-based [page] of [entries] at [pageSize] rows per page. Out-of-range pages clamp
 * to the nearest valid page; empty entries or a non-positive page size give an empty list.
 */
fun <T> auditPage(entries: List<T>, page: Int, pageSize: Int = AUDIT_LOG_PAGE_SIZE): List<T> {
    if (entries.isEmpty() || pageSize <= 0) return emptyList()
    // Out-of-range pages clamp to the last page. For example, 60 entries at 25 per page make 3
    // pages, so page 7 becomes page 2 and returns rows 50 to 59.
    val clamped = page.coerceIn(0, auditPageCount(entries.size, pageSize) - 1)
    val from = clamped * pageSize
    val to = minOf(from + pageSize, entries.size)
    // This is a view over entries, not a copy.
    return entries.subList(from, to)
}

/** `key_rotated` -> `Key rotated`. Blank actions surface as a neutral `Event`. */
fun prettifyAuditAction(action: String): String {
    if (action.isBlank()) return "Event"
    // Lowercasing first turns `KEY_ROTATED` into `Key rotated`. Trim removes spaces left by
    // leading or trailing underscores.
    val spaced = action.lowercase().replace('_', ' ').trim()
    return spaced.replaceFirstChar { it.uppercaseChar() }
}
