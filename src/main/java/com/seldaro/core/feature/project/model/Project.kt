/*
 * Serializable project record in which every field has a default, so a Project can be built or
 * decoded with fields omitted and status starts as ACTIVE.
 */
package com.seldaro.core.feature.project.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val name: String = "",
    val description: String = "",
    val ownerId: String = "",
    val businessId: String = "",
    val memberIds: String = "",
    val color: String = "",
    val status: ProjectStatus = ProjectStatus.ACTIVE,
    val isDeleted: Int = 0,
) : BaseDataClass()
