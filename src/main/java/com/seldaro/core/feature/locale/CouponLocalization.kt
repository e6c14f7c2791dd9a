/*
 * Holds the display strings for the coupon screens, each with default English text.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization uses these defaults for any key that a decoded payload leaves out.
 */
@Serializable
data class CouponLocalization(
    val couponTitle:String="Coupon",
    val couponCreate :String="Create Coupon",

    val couponNamePlaceholder : String="Coupon Name",

    val couponUpdateName : String = "Name",

    val couponName :String = "Name",

    val couponUpdateAlertTitle : String = "Error !!",
    val couponUpdateAlertMessage :String ="Please enter valid input",
)
