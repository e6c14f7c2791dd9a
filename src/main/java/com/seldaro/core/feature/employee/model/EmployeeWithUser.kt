/*
 * Pairs an Employee with its optional SeldaroUser and sale and payment totals, and exposes
 * flattened getters so callers never null-check the user themselves.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * The getters below have no backing fields, so kotlinx serialization writes and reads only the
 * four constructor values; the defaults let missing JSON keys decode.
 */
@Serializable
data class EmployeeWithUser(
    val employee: Employee = Employee(),
    val user: SeldaroUser? = null,
    val totalSale: Long = 0L,
    val totalPayment: Long = 0L,
) {
    // User fields, empty or zero when there is no user
    val name: String get() = user?.name.orEmpty()
    val email: String get() = user?.email.orEmpty()
    val mobile: String get() = user?.mobile.orEmpty()
    val dialCode: String get() = user?.dialCode.orEmpty()
    val whatsapp: String get() = user?.whatsapp.orEmpty()
    val gender: Int get() = user?.gender ?: 0
    val deviceId: String get() = user?.deviceId.orEmpty()
    val fcmToken: String get() = user?.fcmToken.orEmpty()
    val lastSeen: Long get() = user?.lastSeen ?: 0L

    // Employee fields
    val employmentStatus: String get() = employee.employmentStatus
    val jobTypeName: String get() = employee.jobTypeName
    val employeeCode: String get() = employee.employeeCode

    fun toEmployee(): Employee = employee

    companion object {
        /**
         * Keeps only each entry's employee, so the user and both totals are dropped from the
         * result.
         */
        fun List<EmployeeWithUser>.toEmployeeList(): List<Employee> = map { it.toEmployee() }
    }
}
