/*
 * Serializable reply to an employee update; every field has a default, so missing keys decode to
 * empty strings or a null payload.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import kotlinx.serialization.Serializable

@Serializable
data class UpdateEmployeeResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: EmployeeWithUser? = null
)
