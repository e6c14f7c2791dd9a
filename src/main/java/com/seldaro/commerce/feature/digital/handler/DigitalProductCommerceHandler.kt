/*
 * Wraps a core digital-product handler: validation, download permission, expiry and file-size
 * formatting pass straight through, and two display helpers are added on top. Both helpers read
 * maxDownloads and downloadCount and treat a non-positive maximum as no limit. The status helper
 * also uses the core expiry check, with the current date supplied by the caller as an ISO string.
 */
package com.seldaro.commerce.feature.digital.handler

import com.seldaro.core.feature.digital.handler.DigitalProductHandler
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import org.koin.mp.KoinPlatform

class DigitalProductCommerceHandler {
    private val coreHandler = DigitalProductHandler()

    companion object {
        /** Instance registered in the Koin root scope. */
        fun shared(): DigitalProductCommerceHandler =
            KoinPlatform.getKoin().get<DigitalProductCommerceHandler>()
    }

    fun validate(product: DigitalProduct): List<String> = coreHandler.validate(product)

    fun canDownload(delivery: DigitalDelivery, currentDateIso: String): Boolean =
        coreHandler.canDownload(delivery, currentDateIso)

    fun isExpired(delivery: DigitalDelivery, currentDateIso: String): Boolean =
        coreHandler.isExpired(delivery, currentDateIso)

    // ── Product helpers ───────────────────────────────────────────────────────

    /** Formatted file size label. */
    fun formatFileSize(product: DigitalProduct): String =
        coreHandler.formatFileSize(product.fileSize)

    // ── Delivery helpers ──────────────────────────────────────────────────────

    /** Human-readable remaining download count ("3 of 5", "Unlimited"). */
    fun remainingDownloads(delivery: DigitalDelivery): String {
        if (delivery.maxDownloads <= 0) return "Unlimited"
        // Clamped so over-counted deliveries never show negatives: max 5 with count 7 gives "0 of
        // 5", not "-2 of 5".
        val remaining = (delivery.maxDownloads - delivery.downloadCount).coerceAtLeast(0)
        return "$remaining of ${delivery.maxDownloads}"
    }

    fun deliveryDisplayStatus(delivery: DigitalDelivery, currentDateIso: String): String {
        // Only DELIVERED is refined; any other status is returned unchanged. Expiry is checked
        // first, so a delivery that is both expired and used up shows EXPIRED.
        if (delivery.status == "DELIVERED") {
            if (coreHandler.isExpired(delivery, currentDateIso))
                return "EXPIRED"
            // The maxDownloads > 0 guard keeps the same unlimited rule as remainingDownloads; max
            // 3 with count 3 gives LIMIT_REACHED.
            if (delivery.maxDownloads > 0 && delivery.downloadCount >= delivery.maxDownloads)
                return "LIMIT_REACHED"
        }
        return delivery.status
    }
}
