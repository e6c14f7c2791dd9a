package com.seldaro.ai.mcp

/**
 * A client handoff: a portable, self-contained summary of a work session, minted so that another
 * client can pick the work up where `fromClient` left off.
 */
public data class Handoff(
    val id: String,
    /** Who created it: a client id or [HandoffPackager.SELF_CLIENT]. */
    val fromClient: String,
    /** The model the conversation was running on when the handoff was minted. */
    val model: String,
    /** The packaged markdown summary. */
    val summary: String,
    val createdAtMs: Long,
    val claimed: Boolean = false,
)
