/*
 * Holds the offer screens' user-facing strings as one serializable value, each defaulting to
 * English text.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key keeps the English text instead
 * of failing.
 */
@Serializable
data class OfferLocalization(
    val offerTitle: String = "Offer",
    val offerCreate: String = "Create Offer",
    val offerNamePlaceholder: String = "Offer Name",
    val offerUpdateName: String = "Name",
    val offerName: String = "Name",
    val offerAmount: String = "Offer Amount",
    val enterOfferAmount: String = "Enter Offer Amount",
    val minimumAmount: String = "Minimum Amount",
    val enterMinimumAmount: String = "Enter Minimum Amount",
    val offerUpdateAlertTitle: String = "Error !!",
    val offerUpdateAlertMessage: String = "Please enter valid input"
)
