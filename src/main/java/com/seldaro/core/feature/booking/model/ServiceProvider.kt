/*
 * Holds one service provider's profile, ratings and contact details as a serializable data class
 * extending BaseDataClass.
 */
package com.seldaro.core.feature.booking.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional; a missing
 * key decodes as an empty string or zero, except isAvailable and isActive, which default to true.
 */
@Serializable
data class ServiceProvider(
    val employeeId: String="",
    val businessId: String="",
    val name: String = "",
    val specializations: String = "",
    val rating: Double = 0.0,
    val totalRatings: Int = 0,
    val totalBookingsCompleted: Int = 0,
    val isAvailable: Boolean = true,
    val serviceAreaPincodes: String = "",
    val certifications: String = "",
    val experienceYears: Int = 0,
    val profileImage: String = "",
    val storeId: String = "",
    val userId: String = "",
    val email: String = "",
    val phone: String = "",
    val bio: String = "",
    val serviceArea: String = "",
    val isActive: Boolean = true
) : BaseDataClass()
