/*
 * Holds one business record as a kotlinx-serializable data class; every field has a default, so a
 * key missing from decoded input leaves that field at zero or an empty string.
 */
package com.seldaro.core.feature.business.superBusiness.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * The GST and PAN numbers are encoded and decoded through PiiSerializer rather than the default
 * string serializer.
 */
@Serializable
data class SuperBusiness(
    val businessNumber: Long = 0,
    val name: String = "",
    @Serializable(with = PiiSerializer::class)
    val gstNumber: String = "",
    @Serializable(with = PiiSerializer::class)
    val panNumber: String = "",
    val panVerified: String = "",
    val gstVerified: String = "",
    val businessVerified: String = "",
    val status: String = "",
    val countryCode: String = "",
    val isPrimary: Int = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
) : BaseDataClass()
