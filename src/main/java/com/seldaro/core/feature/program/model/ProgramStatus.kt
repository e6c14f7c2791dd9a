/*
 * Program states, each pairing its constant with an identical string value.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProgramStatus(val value: String) {
    DRAFT("DRAFT"),
    PUBLISHED("PUBLISHED"),
    CLOSED("CLOSED"),
    ARCHIVED("ARCHIVED");
}
