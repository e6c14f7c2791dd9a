/*
 * Project list reply envelope; fields absent from the input fall back to their defaults.
 */
package com.seldaro.core.feature.project.network

import kotlinx.serialization.Serializable

@Serializable
data class ProjectListResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: ProjectListPayload? = null
)
