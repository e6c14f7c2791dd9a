/*
 * Request body for creating a master business, serialized by kotlinx.serialization, which emits
 * userName under the key "UserName" and lets callers omit addressId, defaulting it to an empty
 * string.
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateMasterBusinessRequest(
    val businessTypeId: String,
    val userId: String,
    @SerialName("UserName")
    val userName: String,
    val mobile: String,
    val dialCode: String,
    val countryCode: String,
    val emailId: String,
    val name: String,
    val addressId: String = "",
    val noteOne: String,
    val noteTwo: String
)
