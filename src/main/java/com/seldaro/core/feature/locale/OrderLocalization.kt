/*
 * Holds the text shown for orders, with an English default for every string so that decoding can
 * fill in any key the input leaves out.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, decoding an empty JSON object gives the full English set.
 */
@Serializable
data class OrderLocalization(
    val orderTitle:String = "Order",
    val orderAlertTitle:String = "Oops",
    val orderAlertMessage:String = "Something Went Wrong",
    val orderConfirmTitle:String = "Confirmation!",
    val orderConfirmMessage:String = "Are you sure ? You want to cancel the Order",

)
