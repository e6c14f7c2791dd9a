/*
 * Holds one business record as a serializable data class, with every field defaulted to an empty
 * string or zero.
 */
package com.seldaro.core.feature.business.business.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that leaves out any
 * key. Only gstNumber and panNumber go through PiiSerializer instead of the default string
 * serializer. Flags such as isDeleted, isPrimary and storefrontEnabled are stored as Int.
 */
@Serializable
data class Business(
    val businessNumber: Long = 0,
    val userId: String = "",
    val businessTypeId: String = "",
    val masterBusinessId: String = "",
    val name: String = "",
    val addressId: String = "",
    val noteOne: String = "",
    val noteTwo: String = "",
    @Serializable(with = PiiSerializer::class)
    val gstNumber: String = "",
    @Serializable(with = PiiSerializer::class)
    val panNumber: String = "",
    val panVerified: String = "",
    val gstVerified: String = "",
    val businessVerified: String = "",
    val status: String = "",
    val emailId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val countryCode: String = "",
    val isDeleted: Int = 0,
    val isPrimary: Int = 0,
    val slug: String = "",
    val storefrontEnabled: Int = 0
) : BaseDataClass()
