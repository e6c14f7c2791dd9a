/*
 * Serializable request body for creating a business store, with the contact and address fields
 * defaulting to empty strings.
 */
package com.seldaro.core.feature.business.store.network

import kotlinx.serialization.Serializable

/**
 * Missing defaulted fields decode to their defaults; whether they are encoded depends on the Json
 * encodeDefaults setting.
 */
@Serializable
data class CreateBusinessStoreRequest(
    val userId:String, val businessId: String, val storeName: String, val storeCode: String, val countryCode: String,
    val addressId: String = "", val mobile: String = "", val dialCode: String = "", val emailId: String = ""
)
