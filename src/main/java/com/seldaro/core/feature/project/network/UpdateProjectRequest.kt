/*
 * Serializable project update request in which every field defaults to empty; memberIds is a
 * single String, while clearFields is a list.
 */
package com.seldaro.core.feature.project.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProjectRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val memberIds: String = "",
    val color: String = "",
    val status: String = "",
    val clearFields: List<String> = emptyList(),
)
