package com.seldaro.core.feature.gathering.model

/**
 * Default capability MATRIX (no DENY) + OWNER invariant
 * (no DENY) + default-expiry constants + assignable roles.
 */
object GatheringRolePolicy {
    /** Default matrix (capability codes). Denials are only valid against these. */
    private val MATRIX: Map<String, Set<String>>

    /**
     * Each role's set is built from the one below it where possible, so a capability added to
     * MANAGER also reaches ADMIN and OWNER.
     */
    init {
        val VIEWER = setOf("view")
        val PARTICIPANT = setOf("view", "rsvp", "chat", "post_feed", "upload_media", "view_guest_list")
        val CONTRIBUTOR = setOf("view", "chat", "post_feed", "upload_media", "moderate_media")
        val MANAGER = setOf(
            "view", "rsvp", "chat", "post_feed", "upload_media", "view_guest_list", "view_guest_contacts",
            "manage_guests", "manage_events", "manage_checklist", "manage_seating", "view_budget", "manage_budget",
            "manage_vendors", "manage_cards", "check_in", "broadcast",
        )
        val ADMIN = MANAGER + setOf("moderate_media", "manage_wedding", "manage_gifts", "manage_roles")
        val OWNER = ADMIN + setOf("withdraw_gifts", "archive", "transfer_ownership")
        MATRIX = mapOf(
            "OWNER" to OWNER, "ADMIN" to ADMIN, "MANAGER" to MANAGER,
            "CONTRIBUTOR" to CONTRIBUTOR, "PARTICIPANT" to PARTICIPANT, "VIEWER" to VIEWER,
        )
    }

    /**
     * An unknown role yields an empty set, so it has no capabilities and every denial against it
     * counts as invalid.
     */
    fun capabilitiesOf(role: String): Set<String> =
        GatheringRoleCode.canonical(role)?.let { MATRIX[it] } ?: emptySet()

    /** Effective = base − denies, only while ACTIVE. OWNER always returns the full base. */
    fun effective(role: String, status: String, denied: List<String>): Set<String> {
        // Status is matched after trimming and ignoring case. Any status but ACTIVE yields
        // nothing, even for OWNER.
        if (status.trim().uppercase() != "ACTIVE") return emptySet()
        val base = capabilitiesOf(role)
        // OWNER ignores denials, so its capabilities can never be reduced.
        if (GatheringRoleCode.canonical(role) == "OWNER") return base
        return base - denied.toSet()
    }

    /** Roles [actorRole] may assign: OWNER → all; ADMIN → strictly lower; everyone else → none. */
    fun assignableRoles(actorRole: String): List<String> = when (GatheringRoleCode.canonical(actorRole)) {
        "OWNER" -> GatheringRoleCode.ALL
        "ADMIN" -> GatheringRoleCode.ALL.filter { GatheringRoleCode.rankOf(it) < GatheringRoleCode.rankOf("ADMIN") }
        else -> emptyList()
    }

    /** Default expiry: CONTRIBUTOR/VIEWER 30d; PARTICIPANT/MANAGER 7d; everything else 72h. */
    fun defaultExpiryMs(role: String): Long {
        // An unknown role gets the 72h default.
        val r = GatheringRoleCode.canonical(role) ?: return HOURS_72_MS
        return when (r) {
            "CONTRIBUTOR", "VIEWER" -> DAYS_30_MS
            "PARTICIPANT", "MANAGER" -> DAYS_7_MS
            else -> HOURS_72_MS
        }
    }

    /** DENY entries not in base for the role (invalid). */
    fun invalidDenials(role: String, denied: List<String>): List<String> {
        val base = capabilitiesOf(role)
        return denied.filter { it !in base }
    }

    /**
     * The L suffix keeps this Long arithmetic. 30 days is 2,592,000,000 ms, which is above the Int
     * maximum of 2,147,483,647.
     */
    private const val DAYS_7_MS = 7L * 24 * 3600 * 1000
    private const val DAYS_30_MS = 30L * 24 * 3600 * 1000
    private const val HOURS_72_MS = 72L * 3600 * 1000
}
