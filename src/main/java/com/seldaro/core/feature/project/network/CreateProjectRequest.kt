/*
 * Serializable body for creating a project; every field defaults to an empty string.
 */
package com.seldaro.core.feature.project.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateProjectRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val memberIds: String = "",
    val color: String = ""
)
