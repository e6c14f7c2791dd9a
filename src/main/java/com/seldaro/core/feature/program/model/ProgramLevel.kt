/*
 * Serializable level record; every field has a default, so decoding tolerates missing fields,
 * giving empty strings or zero.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgramLevel(
    val key: String = "",
    val label: String = "",
    val minCompleted: Int = 0
)
