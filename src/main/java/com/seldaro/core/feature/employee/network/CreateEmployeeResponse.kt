/*
 * Response body for creating an employee, decoded from JSON keys that match the property names.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.employee.model.EmployeeWithUser
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty strings or a null payload.
 */
@Serializable
data class CreateEmployeeResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("event")
    val event: String = "",
    @SerialName("payload")
    val payload: EmployeeWithUser? = null,
)
