/*
 * Models a decoded reply whose payload carries a list of job roles.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.JobRole
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty values instead of failing.
 */
@Serializable
data class FetchJobRoleResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<JobRole> = emptyList(),
)
