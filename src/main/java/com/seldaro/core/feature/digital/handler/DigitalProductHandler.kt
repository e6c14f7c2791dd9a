/*
 * Checks digital products and deliveries: lists validation messages for blank required fields,
 * decides whether a delivery may still be downloaded, and renders byte counts as readable sizes.
 * canDownload builds on isExpired, which compares ISO-8601 strings directly.
 */
package com.seldaro.core.feature.digital.handler

import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct

class DigitalProductHandler : IDigitalProductHandler {

    /**
     * Gathers every failed check instead of stopping at the first; an empty list means valid.
     */
    override fun validate(product: DigitalProduct): List<String> {
        val errors = mutableListOf<String>()
        if (product.businessId.isBlank()) errors += "businessId is required"
        if (product.name.isBlank()) errors += "name is required"
        if (product.downloadUrl.isBlank()) errors += "downloadUrl is required"
        return errors
    }

    override fun canDownload(delivery: DigitalDelivery, currentDateIso: String): Boolean {
        if (delivery.status != "DELIVERED") return false
        if (isExpired(delivery, currentDateIso)) return false
        // A maxDownloads of zero or less means unlimited; with maxDownloads 3, a downloadCount of
        // 3 blocks downloading.
        if (delivery.maxDownloads > 0 && delivery.downloadCount >= delivery.maxDownloads) return false
        return true
    }

    override fun isExpired(delivery: DigitalDelivery, currentDateIso: String): Boolean {
        // A blank expiresAt means the delivery never expires.
        if (delivery.expiresAt.isBlank()) return false
        // ISO-8601 dates compare correctly as plain strings
        return currentDateIso > delivery.expiresAt
    }

    override fun formatFileSize(fileSize: Long): String = when {
        fileSize < 1024L -> "$fileSize B"
        // KB and MB round to one decimal, so 1536 bytes gives 1.5 KB.
        fileSize < 1024L * 1024L -> "${Math.rint(fileSize / 1024.0 * 10.0) / 10.0} KB"
        fileSize < 1024L * 1024L * 1024L -> "${Math.rint(fileSize / (1024.0 * 1024) * 10.0) / 10.0} MB"
        else -> "${formatTwoDecimals(fileSize / (1024.0 * 1024 * 1024))} GB"
    }

    private fun formatTwoDecimals(value: Double): String {
        val rounded = Math.rint(value * 100.0) / 100.0
        val intPart = rounded.toLong()
        // Keeps exactly two fraction digits: 1.05 yields fracPart 5, padded to "05".
        val fracPart = Math.rint((rounded - intPart) * 100.0).toLong()
        val frac = if (fracPart < 10) "0$fracPart" else "$fracPart"
        return "$intPart.$frac"
    }
}
