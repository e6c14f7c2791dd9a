/*
 * Serializable class record; its defaults let decoding accept input that omits any field.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassItem(
    val id: String = "",
    val name: String = "",
    val grade: String? = null,
    val section: String? = null
)
