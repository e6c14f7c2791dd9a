/*
 * Holds an employee record as a serializable data class in which every property has a default, so
 * kotlinx.serialization can decode input that omits any field.
 */
package com.seldaro.core.feature.employee.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Salary is encoded through MoneySerializer rather than the default encoding and falls back to
 * Money.ZERO when absent; isDeleted is an Int defaulting to 0, and employmentStatus defaults to
 * ACTIVE.
 */
@Serializable
data class Employee(
    val userId: String = "",
    val employeeUserId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
    val employmentStatus: String = "ACTIVE",
    val addressId: String = "",
    val employeeCode: String = "",
    val isDeleted: Int = 0,
    val specializations: String = "",
    val serviceRating: Double = 0.0,                // Average service rating
    val totalServiceRatings: Int = 0,               // Number of ratings received
    val availabilitySchedule: String = "",
    val serviceAreaPincodes: String = "",
    val certifications: String = "",
    @Serializable(with = MoneySerializer::class) val salary: Money = Money.ZERO,
    val shiftId: String = "",
) : BaseDataClass()
