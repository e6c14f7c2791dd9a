/*
 * A kotlinx-serializable payload holding a business number, name, optional tax and verification
 * fields, status, country code and primary flag.
 */
package com.seldaro.core.feature.business.superBusiness.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a field is absent and that default is
 * used instead.
 */
@Serializable
data class AdminCreateSuperBusinessRequest(
    val businessNumber: Long = 0,
    val name: String = "",
    val gstNumber: String? = null,
    val panNumber: String? = null,
    val panVerified: String? = null,
    val gstVerified: String? = null,
    val businessVerified: String? = null,
    val status: String? = null,
    val countryCode: String = "",
    val isPrimary: Int? = null,
)
