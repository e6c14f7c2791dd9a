package com.seldaro.core.feature.businessType.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each default timestamp is computed separately when the object is built, so createdAt and
 * updatedAt can differ slightly.
 */
@Serializable
data class CreateBusinessTypeRequest(
    val name: String = "",
    val description: String = "",
    val image: String = "",
    val masterBusinessId: String = "",
    val businessTypeId:Int=0,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
    /**
     * Unused: the server never reads it and the key "V" cannot map to BaseDataClass.v.
     * Do not set.
     */
    @SerialName("V")
    @Deprecated("Unused: the server never reads it and the key \"V\" cannot map to BaseDataClass.v. Do not set.")
    val _v: Int = 0
)
