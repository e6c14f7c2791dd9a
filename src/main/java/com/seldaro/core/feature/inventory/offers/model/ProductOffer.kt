/*
 * Serializable product offer tied to user, business and store ids; every field has a default.
 */
package com.seldaro.core.feature.inventory.offers.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Without an explicit offerId, each instance takes the current epoch milliseconds as its id.
 */
@Serializable
data class ProductOffer(

    val offerId: Long = run { Clock.System.now().toEpochMilliseconds() },

    val userId: String = "",

    val businessId: String = "",

    val storeId: String = "",

    val isDeleted: Int = 0,

    val name: String = "",

    val value: Long = 0,

    val applyLimit: Long = 0,

    val description: String = ""
) : BaseDataClass()
