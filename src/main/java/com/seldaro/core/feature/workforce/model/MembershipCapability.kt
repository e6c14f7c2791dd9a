/*
 * Models one service that a workforce membership can perform, with its own price, duration,
 * buffers, commission and booking flags, plus the composite key for such a record. The Money field
 * is serialized through MoneySerializer.
 */
package com.seldaro.core.feature.workforce.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance is ACTIVE, bookable and zero-priced.
 */
@Serializable
data class MembershipCapability(
    val membershipId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val serviceId: String = "",
    val serviceName: String = "",
    val storeId: String = "",
    @Serializable(with = MoneySerializer::class)
    val priceOverrideMinor: Money = Money.ZERO,
    val currencyCode: String = "",
    val durationMinutes: Int = 0,
    val bufferBeforeMinutes: Int = 0,
    val bufferAfterMinutes: Int = 0,
    val level: String = "STANDARD",
    val commissionBasisPoints: Int = 0,
    val bookable: Boolean = true,
    val status: String = "ACTIVE",
    val isDeleted: Int = 0
) : BaseDataClass() {
    /**
     * Each segment passes through the workforce id helpers with the separator, and null or empty
     * results are dropped before joining, so an omitted store adds no trailing bar.
     */
    companion object {
        // Composite id "membershipId|serviceId[|storeId]"; the store segment is optional.
        fun idFor(membershipId: String, serviceId: String, storeId: String = ""): String =
            listOf(
                requireWorkforceIdSegment("MembershipCapability", "membershipId", membershipId, "|"),
                requireWorkforceIdSegment("MembershipCapability", "serviceId", serviceId, "|"),
                optionalWorkforceIdSegment("MembershipCapability", "storeId", storeId, "|")
            ).filterNot { it.isNullOrEmpty() }.joinToString("|")
    }
}
