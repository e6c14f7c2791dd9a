/*
 * Serializable code-and-name pair; defaults let decoded input omit either field.
 */
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class Language(
    val code: String = "",
    val name: String = ""
)
