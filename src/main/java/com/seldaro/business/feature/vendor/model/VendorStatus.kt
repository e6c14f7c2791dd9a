/*
 * Serializable states a vendor can hold, from shortlisted through paid or cancelled.
 */
package com.seldaro.business.feature.vendor.model

import kotlinx.serialization.Serializable

@Serializable
enum class VendorStatus {
    SHORTLISTED,
    CONTACTED,
    BOOKED,
    CONFIRMED,
    PAID,
    CANCELLED
}
