/*
 * Lists three program visibility levels, each holding its own name as its string value.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProgramVisibility(val value: String) {
    PUBLIC("PUBLIC"),
    UNLISTED("UNLISTED"),
    INVITE_ONLY("INVITE_ONLY")
}
