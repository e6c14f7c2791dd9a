package com.seldaro.core.feature.gathering.model

/**
 * Provenance codes: how a membership row came to exist.
 */
object MembershipSource {
    const val CREATE = "CREATE"
    const val ROLE_INVITE = "ROLE_INVITE"
    const val JOIN = "JOIN"
    const val PROMOTE = "PROMOTE"
    const val MIGRATION = "MIGRATION"
    const val LEGACY_COHOST_INVITE = "LEGACY_COHOST_INVITE"

    /**
     * Every provenance code, in declaration order; a new code must be added here too.
     */
    val ALL: List<String> = listOf(CREATE, ROLE_INVITE, JOIN, PROMOTE, MIGRATION, LEGACY_COHOST_INVITE)
}
