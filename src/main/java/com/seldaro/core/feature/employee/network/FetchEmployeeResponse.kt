/*
 * Decoded employee-fetch reply; every field has a default, so missing keys decode as empty strings
 * or an empty payload list.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import kotlinx.serialization.Serializable

@Serializable
data class FetchEmployeeResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<EmployeeWithUser> = emptyList()
)
