/*
 * Holds one business record for kotlinx.serialization, with identity, contact, verification and
 * flag fields, and an address both referenced by addressId and embedded as an Address value; only
 * the GST and PAN numbers go through PiiSerializer.
 */
package com.seldaro.core.feature.master.business.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance can be built and decoding tolerates
 * absent fields; businessNumber defaults to 0L and both flags to 0.
 */
@Serializable
data class MasterBusiness(
    val businessNumber: Long = 0L,
    val userId: String = "",
    val superBusinessId: String = "",
    @Deprecated("Unused inverted link; use BusinessType.masterBusinessId to walk down.")
    val businessTypeId: String = "",
    val name: String = "",
    val addressId: String = "",
    val address: Address = Address(),
    val noteOne: String = "",
    val noteTwo: String = "",
    // GST + PAN: legal-identity numbers; serialized through PiiSerializer.
    @Serializable(with = PiiSerializer::class) val gstNumber: String = "",
    @Serializable(with = PiiSerializer::class) val panNumber: String = "",
    val panVerified: String = "",
    val gstVerified: String = "",
    val businessVerified: String = "",
    val status: String = "",
    val emailId: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val countryCode: String = "",
    // Int flags (0/1) rather than Boolean.
    val isDeleted: Int = 0,
    val isPrimary: Int = 0,
) : BaseDataClass()
