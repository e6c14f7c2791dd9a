/*
 * Serializable return condition whose fields all have defaults, so it builds with no arguments.
 */
package com.seldaro.core.feature.returnpolicy.model

import kotlinx.serialization.Serializable

@Serializable
data class ReturnCondition(
    val name: String = "",
    val description: String = "",
    val isRequired: Boolean = false
)
