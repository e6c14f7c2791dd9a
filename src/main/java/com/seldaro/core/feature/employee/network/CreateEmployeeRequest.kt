/*
 * Request body for creating an employee, serialized with kotlinx.serialization under JSON keys
 * that match the property names.
 */
package com.seldaro.core.feature.employee.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only storeId and employeeUserId may be left out; they default to empty strings.
 */
@Serializable
data class CreateEmployeeRequest(
    @SerialName("userId")
    val userId: String,
    @SerialName("businessId")
    val businessId: String,
    @SerialName("storeId")
    val storeId: String = "",
    @SerialName("employeeUserId")
    val employeeUserId: String = "",
    @SerialName("jobTypeId")
    val jobTypeId: String,
    @SerialName("jobTypeName")
    val jobTypeName: String,
)
