/*
 * Serializable gift card template record; every field has a default, so kotlinx decoding accepts
 * input that omits any of them.
 */
package com.seldaro.core.feature.gathering.feature.gift.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A bare instance is active, in the wedding category, with isDeleted 0.
 */
@Serializable
data class GiftCardTemplate(
    val templateKey: String = "",
    val name: String = "",





    val category: String = "wedding",

    val thumbnailUrl: String = "",
    val assetUrl: String = "",

    val sortOrder: Int = 0,
    val isActive: Boolean = true,




    val isDeleted: Int = 0
) : BaseDataClass()
