/*
 * Describes one attendance entry for an employee on a given date, tied to user, business and store
 * identifiers.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional, and flags such
 * as isPresent are Int values defaulting to 0.
 */
@Serializable
data class EmployeeAttendance(
    val userId: String = "",
    val employeeId: String = "",
    val employeeUserId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val isApproved: Int = 0,
    val isPresent: Int = 0,
    val hours: Int = 0,
    val comment: String = "",
    val attendanceDate: String = "",
) : BaseDataClass()
