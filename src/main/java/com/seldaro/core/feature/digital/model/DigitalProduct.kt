/*
 * Holds the details of a downloadable product that belongs to a business. Every field has a
 * default, so kotlinx serialization fills in any field missing from the input. The companion
 * factory builds instances from named arguments.
 */
package com.seldaro.core.feature.digital.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class DigitalProduct(
    val businessId: String = "",
    val productId: String = "",
    val name: String = "",
    val description: String = "",
    val downloadUrl: String = "",
    val licenseKey: String = "",
    val maxDownloads: Int = -1,
    val fileSize: Long = 0,
    val fileType: String = "",
    val status: String = "ACTIVE",
    val version: String = ""
) : BaseDataClass() {
    companion object {
        /**
         * Only businessId, name and downloadUrl are required. The other defaults match the
         * constructor's. There is no status parameter, so every product built here has the status
         * "ACTIVE".
         */
        fun create(
            businessId: String,
            productId: String = "",
            name: String,
            description: String = "",
            downloadUrl: String,
            licenseKey: String = "",
            maxDownloads: Int = -1,
            fileSize: Long = 0,
            fileType: String = "",
            version: String = ""
        ): DigitalProduct {
            // Each argument is passed by name. status is not passed, so the constructor default
            // applies.
            return DigitalProduct(
                businessId = businessId,
                productId = productId,
                name = name,
                description = description,
                downloadUrl = downloadUrl,
                licenseKey = licenseKey,
                maxDownloads = maxDownloads,
                fileSize = fileSize,
                fileType = fileType,
                version = version
            )
        }
    }
}
