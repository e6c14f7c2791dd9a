/*
 * Models one business's shipping carrier as a serializable data class. With no arguments it is an
 * active CUSTOM carrier with empty business, name and tracking template. The companion holds the
 * known code constants, a factory that copies its arguments into the constructor unchanged, and a
 * lookup from a code to a built-in tracking template.
 */
package com.seldaro.core.feature.shipping.carrier.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Configurable shipping carrier for a business.
 *
 * Known carrier codes: DELHIVERY, BLUEDART, DTDC, ECOM_EXPRESS, INDIA_POST, FEDEX, DHL, CUSTOM
 *
 * trackingUrlTemplate — optional URL template where "{tracking_number}" is replaced with the
 * actual AWB/docket number, e.g. "https://www.bluedart.com/tracking?tracknumbers={tracking_number}"
 */
@Serializable
data class ShippingCarrier(
    val businessId: String = "",
    val name: String = "",
    val code: String = "CUSTOM",
    val trackingUrlTemplate: String = "",
    val isActive: Boolean = true,
) : BaseDataClass() {

    companion object {
        const val CODE_DELHIVERY = "DELHIVERY"
        const val CODE_BLUEDART = "BLUEDART"
        const val CODE_DTDC = "DTDC"
        const val CODE_ECOM_EXPRESS = "ECOM_EXPRESS"
        const val CODE_INDIA_POST = "INDIA_POST"
        const val CODE_FEDEX = "FEDEX"
        const val CODE_DHL = "DHL"
        const val CODE_CUSTOM = "CUSTOM"

        /**
         * Collects the eight code constants into one set for membership checks; create does not
         * consult it, so any code string is stored as given.
         */
        val ALL_CODES = setOf(
            CODE_DELHIVERY, CODE_BLUEDART, CODE_DTDC, CODE_ECOM_EXPRESS,
            CODE_INDIA_POST, CODE_FEDEX, CODE_DHL, CODE_CUSTOM,
        )

        /**
         * Unlike the constructor, where every field has a default, this requires businessId, name
         * and code from the caller.
         */
        fun create(
            businessId: String,
            name: String,
            code: String,
            trackingUrlTemplate: String = "",
            isActive: Boolean = true,
        ) = ShippingCarrier(
            businessId = businessId,
            name = name,
            code = code,
            trackingUrlTemplate = trackingUrlTemplate,
            isActive = isActive,
        )

        /** Built-in tracking URL for known carrier codes; empty for unknown codes. */
        fun defaultTrackingUrlTemplate(code: String): String = when (code) {
            // Matching is exact and case-sensitive, so "fedex" or CODE_CUSTOM reaches else and
            // gets an empty template; every returned template keeps the "{tracking_number}"
            // placeholder.
            CODE_DELHIVERY -> "https://www.delhivery.com/track/package/{tracking_number}"
            CODE_BLUEDART -> "https://www.bluedart.com/tracking?tracknumbers={tracking_number}"
            CODE_DTDC -> "https://www.dtdc.in/tracking.asp?strCnno={tracking_number}"
            CODE_ECOM_EXPRESS -> "https://ecomexpress.in/tracking/?awb_field={tracking_number}"
            CODE_INDIA_POST -> "https://www.indiapost.gov.in/_layouts/15/dop.portal.tracking/trackconsignment.aspx?id={tracking_number}"
            CODE_FEDEX -> "https://www.fedex.com/fedextrack/?trknbr={tracking_number}"
            CODE_DHL -> "https://www.dhl.com/en/express/tracking.html?AWB={tracking_number}"
            else -> ""
        }
    }
}
