/*
 * Single-project reply envelope with status, message and a nullable ProjectPayload, all defaulted.
 */
package com.seldaro.core.feature.project.network

import kotlinx.serialization.Serializable

@Serializable
data class ProjectResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: ProjectPayload? = null
)
