/*
 * Describes the body of an employee update, encoded by kotlinx.serialization, with salary written
 * through MoneySerializer.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Unset store, employment status and shift fall back to empty strings, and salary falls back to
 * null.
 */
@Serializable
data class UpdateEmployeeRequest(
    val id: String,
    val userId: String,
    val businessId: String,
    val storeId: String = "",
    val isDeleted: Int,
    val jobTypeId: String,
    val jobTypeName: String,
    val employmentStatus: String = "",
    @Serializable(with = MoneySerializer::class)
    val salary: Money? = null,
    val shiftId: String = ""
)
