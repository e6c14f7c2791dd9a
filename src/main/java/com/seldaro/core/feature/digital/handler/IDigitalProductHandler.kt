/*
 * Operations on digital products: validation, download eligibility, expiry checks against a
 * caller-supplied ISO date string, and file size formatting, implemented by DigitalProductHandler.
 */
package com.seldaro.core.feature.digital.handler

import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct

interface IDigitalProductHandler {
    fun validate(product: DigitalProduct): List<String>
    fun canDownload(delivery: DigitalDelivery, currentDateIso: String): Boolean
    fun isExpired(delivery: DigitalDelivery, currentDateIso: String): Boolean
    fun formatFileSize(fileSize: Long): String
}
