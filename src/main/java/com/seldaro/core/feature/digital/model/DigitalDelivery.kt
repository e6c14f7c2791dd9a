/*
 * Holds one serializable record that ties a digital product to a business, order and customer,
 * along with download counters, an access URL, a license key and timestamps kept as strings. The
 * companion factory builds new records in their starting state.
 */
package com.seldaro.core.feature.digital.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, every property here has a default, so input missing any key still
 * decodes, and such keys get the default value shown.
 */
@Serializable
data class DigitalDelivery(
    val businessId: String = "",
    val digitalProductId: String = "",
    val orderId: String = "",
    val customerId: String = "",
    val downloadCount: Int = 0,
    val maxDownloads: Int = -1,
    val downloadUrl: String = "",
    val licenseKey: String = "",
    val deliveredAt: String = "",
    val expiresAt: String = "",
    val status: String = "PENDING"
) : BaseDataClass() {
    companion object {
        /**
         * Builds a new record where downloadCount stays 0, deliveredAt stays empty and status
         * stays "PENDING". Callers can't set these fields here, so any change to them has to
         * happen later, for example through copy.
         */
        fun create(
            businessId: String,
            digitalProductId: String,
            orderId: String,
            customerId: String,
            maxDownloads: Int = -1,
            downloadUrl: String = "",
            licenseKey: String = "",
            expiresAt: String = ""
        ): DigitalDelivery {
            return DigitalDelivery(
                businessId = businessId,
                digitalProductId = digitalProductId,
                orderId = orderId,
                customerId = customerId,
                maxDownloads = maxDownloads,
                downloadUrl = downloadUrl,
                licenseKey = licenseKey,
                expiresAt = expiresAt
            )
        }
    }
}
