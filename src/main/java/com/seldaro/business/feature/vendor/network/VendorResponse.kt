/*
 * Vendor API reply envelope; every field has a default, so absent keys decode as empty strings or
 * a null payload.
 */
package com.seldaro.business.feature.vendor.network

import com.seldaro.business.feature.vendor.model.Vendor
import kotlinx.serialization.Serializable

@Serializable
data class VendorResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Vendor? = null,
)
