/*
 * Holds one pay component of a membership as a serializable record and builds that record's
 * composite id from the membership, the component and the effectiveOn value. Every field except
 * currencyCode has a default, so callers must always pass currencyCode.
 */
package com.seldaro.core.feature.workforce.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * amountMinor is encoded through MoneySerializer, and fields left out of decoded input take the
 * defaults below, such as MONTHLY for rateType.
 */
@Serializable
data class MembershipCompensation(
    val membershipId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val componentCode: String = "",
    val rateType: String = "MONTHLY",
    @Serializable(with = MoneySerializer::class)
    val amountMinor: Money = Money.ZERO,
    val currencyCode: String,
    val percentBasisPoints: Int = 0,
    val effectiveOn: String = "",
    val effectiveThrough: String = "",
    val recordedAt: String = "",
    val recordedByUserId: String = "",
    val note: String = "",
    val isDeleted: Int = 0
) : BaseDataClass() {
    companion object {
        /**
         * Each part is first checked by requireWorkforceIdSegment, with the record name, the field
         * name and the separator, and the results are then joined in order; if m1, BASE and e1
         * pass unchanged, the id is m1|BASE|e1.
         */
        fun idFor(membershipId: String, componentCode: String, effectiveOn: String): String =
            listOf(
                requireWorkforceIdSegment(
                    "MembershipCompensation",
                    "membershipId",
                    membershipId,
                    "|"
                ),
                requireWorkforceIdSegment(
                    "MembershipCompensation",
                    "componentCode",
                    componentCode,
                    "|"
                ),
                requireWorkforceIdSegment(
                    "MembershipCompensation",
                    "effectiveOn",
                    effectiveOn,
                    "|"
                )
            ).joinToString(separator = "|")
    }
}
