/*
 * A flat, serializable value object of string fields for a business, holding no behaviour of its
 * own.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key and
 * will store an empty string for it.
 */
@Serializable
data class CreateBusinessRequest(
    val businessTypeId: String = "",

    val userId: String = "",
    val userName: String = "",

    val mobile: String = "",
    val dialCode: String = "",
    val countryCode: String = "",
    val emailId: String = "",
    val name: String = "",
    val storeName: String = "",

    val addressId: String = "",
    val noteOne: String = "",
    val noteTwo: String = ""
)
