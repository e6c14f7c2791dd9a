/*
 * Wraps one Project for ProjectResponse; a missing project decodes as null.
 */
package com.seldaro.core.feature.project.network

import com.seldaro.core.feature.project.model.Project
import kotlinx.serialization.Serializable

@Serializable
data class ProjectPayload(
    val project: Project? = null
)
