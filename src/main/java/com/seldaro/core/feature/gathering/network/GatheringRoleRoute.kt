package com.seldaro.core.feature.gathering.network

/**
 * Gathering-role API base path and the route suffixes used under it.
 */
object GatheringRoleRoute {
    /**
     * Suffixes below are relative and appended here, e.g. /api/gathering/roles/invite.
     */
    const val api = "/api/gathering/roles"

    // Step-up
    const val stepUpSend = "/step-up/send"
    const val stepUpVerify = "/step-up/verify"

    // Persona
    const val setPersona = "/set-persona"

    // Invitations
    const val invite = "/invite"
    const val accept = "/accept"
    /**
     * Invitation actions nest under /invitations, unlike invite and accept.
     */
    const val revokeInvitation = "/invitations/revoke"
    const val resolveInvitation = "/invitations/resolve"
    const val invitations = "/invitations"

    // Members
    const val members = "/members"
    const val transfer = "/transfer"
    const val leave = "/leave"
    const val remove = "/remove"
    const val change = "/change"

    // Reads
    const val me = "/me"
    const val audit = "/audit"
}
