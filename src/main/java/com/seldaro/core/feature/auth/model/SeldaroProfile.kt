/*
 * Holds a user profile as a kotlinx-serializable data class extending BaseDataClass; every field
 * has a default, so decoding a payload without a key uses the default instead of failing.
 */
package com.seldaro.core.feature.auth.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Only gstNumber goes through PiiSerializer; every other field, including Int fields such as
 * isDeleted and gender, uses the generated default serializer.
 */
@Serializable
data class SeldaroProfile(
    val userId: String = "",
    val employeeUserId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,
    val name: String = "",
    val address: String = "",
    @Serializable(with = PiiSerializer::class)
    val gstNumber: String = "",
    val barCode: String = "",
    val status: String = "",
    val emailId: String = "",
    val mobile: String = "",
    val whatsapp: String = "",
    val dialCode: String = "",
    val gender: Int = 0,
    val deviceId: String = "",
    val fcmToken: String = "",
    val totalSale: Int = 0,
    val totalPayment: Int = 0,
    val lastSeen: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
) : BaseDataClass() {

}
