/*
 * Serializable record linking a user to a business, with role, status, contact details and an
 * integer deletion flag.
 */
package com.seldaro.core.feature.business.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so decoding tolerates missing keys and fills them with empty
 * strings or zero.
 */
@Serializable
data class BusinessUser(
    val userId: String = "",
    val businessId: String = "",
    val roleType: String = "",
    val status: String = "",
    val name: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val emailId: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
