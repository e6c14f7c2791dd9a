/*
 * Holds the string ids of every Gathering capability, plus two sets built from them: ALL, which
 * gathers all 24 constants, and STEP_UP_REQUIRED, a subset of ALL. The ids are lower-case snake
 * case. Nothing here normalises them, so a lookup in ALL matches only the exact lower-case string.
 * ALL is written out by hand, so a new constant counts as known only once it is also added there.
 */
package com.seldaro.core.feature.gathering.model

/**
 * The Gathering capability taxonomy.
 *
 * Capabilities identify ACTIONS, never resources. The bare [VIEW] is the
 * marker of base membership.
 */
object GatheringCapability {

    const val VIEW = "view"
    const val RSVP = "rsvp"
    const val CHAT = "chat"
    const val POST_FEED = "post_feed"
    const val UPLOAD_MEDIA = "upload_media"
    const val MODERATE_MEDIA = "moderate_media"
    const val VIEW_GUEST_LIST = "view_guest_list"
    const val VIEW_GUEST_CONTACTS = "view_guest_contacts"
    const val MANAGE_GUESTS = "manage_guests"
    const val MANAGE_EVENTS = "manage_events"
    const val MANAGE_SEATING = "manage_seating"
    const val MANAGE_CHECKLIST = "manage_checklist"
    const val VIEW_BUDGET = "view_budget"
    const val MANAGE_BUDGET = "manage_budget"
    const val MANAGE_VENDORS = "manage_vendors"
    const val MANAGE_CARDS = "manage_cards"
    const val CHECK_IN = "check_in"
    const val BROADCAST = "broadcast"
    const val MANAGE_WEDDING = "manage_wedding"
    const val MANAGE_GIFTS = "manage_gifts"
    /**
     * WITHDRAW_GIFTS and TRANSFER_OWNERSHIP are the only two members of STEP_UP_REQUIRED, so these
     * are the capabilities that set singles out for an extra step-up.
     */
    const val WITHDRAW_GIFTS = "withdraw_gifts"
    const val MANAGE_ROLES = "manage_roles"
    const val ARCHIVE = "archive"
    const val TRANSFER_OWNERSHIP = "transfer_ownership"

    /** Every known capability id. */
    val ALL = setOf(
        VIEW, RSVP, CHAT, POST_FEED,
        UPLOAD_MEDIA, MODERATE_MEDIA,
        VIEW_GUEST_LIST, VIEW_GUEST_CONTACTS, MANAGE_GUESTS,
        MANAGE_EVENTS, MANAGE_SEATING, MANAGE_CHECKLIST, VIEW_BUDGET, MANAGE_BUDGET,
        MANAGE_VENDORS, MANAGE_CARDS, CHECK_IN, BROADCAST,
        MANAGE_WEDDING, MANAGE_GIFTS, WITHDRAW_GIFTS, MANAGE_ROLES, ARCHIVE, TRANSFER_OWNERSHIP
    )

    /**
     * Sensitive capabilities that additionally demand a fresh step-up.
     */
    val STEP_UP_REQUIRED = setOf(WITHDRAW_GIFTS, TRANSFER_OWNERSHIP)
}
