package com.seldaro.ai.mcp

/** A freshly minted handoff together with the URI it can be read from. */
public data class HandoffMinted(
    val handoff: Handoff,
    /** The URI that resumers are told to re-read. */
    val uri: String,
)
