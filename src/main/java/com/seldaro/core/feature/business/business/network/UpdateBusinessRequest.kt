/*
 * Serializable payload of a business's updated contact details and name, where the address id,
 * slug and storefront value are optional and have defaults.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBusinessRequest(
    val id: String,
    val mobile: String,
    val dialCode: String,
    val emailId: String,
    val name:  String,
    val addressId: String  = "",
    val slug:  String  = "",
    val storefrontEnabled: Int? = null
)
