/*
 * Serializable project list with a count and a total; absent fields decode as empty or zero.
 */
package com.seldaro.core.feature.project.network

import com.seldaro.core.feature.project.model.Project
import kotlinx.serialization.Serializable

@Serializable
data class ProjectListPayload(
    val projects: List<Project> = emptyList(),
    val count: Int = 0,
    val total: Long = 0
)
