/*
 * Holds one business's coupon definition as a kotlinx-serializable data class whose defaults let a
 * partial payload still decode, with the two Money fields routed through MoneySerializer. The
 * companion factory builds a new coupon from the caller-set fields, and a derived flag reads the
 * discount type.
 */
package com.seldaro.core.feature.coupon.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Coupon code for discounts.
 */
@Serializable
data class CouponCode(
    val businessId: String = "",
    val code: String = "",
    val name: String = "",
    val description: String = "",
    val discountType: String = TYPE_PERCENTAGE,
    val discountValue: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val minimumOrderValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val maximumDiscount: Money = Money.ZERO,
    val usageLimit: Int = 0,
    val usagePerCustomer: Int = 1,
    val usedCount: Int = 0,
    val validFrom: String = "",
    val validUntil: String = "",
    val applicableProducts: List<String> = emptyList(),
    val applicableCategories: List<String> = emptyList(),
    val excludedProducts: List<String> = emptyList(),
    val customerGroups: List<String> = emptyList(),
    val isActive: Boolean = true,
    val isFirstOrderOnly: Boolean = false,
    val autoApply: Boolean = false,
    val stackable: Boolean = false,
    val isDeleted: Int = 0,
) : BaseDataClass() {

    /**
     * The discount type is stored as a plain String, so these constants are the expected values,
     * but the constructor accepts any string without checking it.
     */
    companion object {
        const val TYPE_PERCENTAGE = "PERCENTAGE"
        const val TYPE_FIXED = "FIXED"
        const val TYPE_FREE_SHIPPING = "FREE_SHIPPING"
        const val TYPE_BUY_X_GET_Y = "BUY_X_GET_Y"

        /**
         * Takes every constructor field except usedCount, isActive and isDeleted, so a coupon
         * built here always starts with usedCount 0, isActive true and isDeleted 0; for example,
         * create("b1", "SAVE10", "Ten off", discountValue = 10.0) yields a percentage coupon with
         * those three values.
         */
        fun create(
            businessId: String,
            code: String,
            name: String,
            discountType: String = TYPE_PERCENTAGE,
            discountValue: Double = 0.0,
            description: String = "",
            minimumOrderValue: Money = Money.ZERO,
            maximumDiscount: Money = Money.ZERO,
            usageLimit: Int = 0,
            usagePerCustomer: Int = 1,
            validFrom: String = "",
            validUntil: String = "",
            applicableProducts: List<String> = emptyList(),
            applicableCategories: List<String> = emptyList(),
            excludedProducts: List<String> = emptyList(),
            customerGroups: List<String> = emptyList(),
            isFirstOrderOnly: Boolean = false,
            autoApply: Boolean = false,
            stackable: Boolean = false,
        ): CouponCode = CouponCode(
            businessId = businessId,
            code = code,
            name = name,
            description = description,
            discountType = discountType,
            discountValue = discountValue,
            minimumOrderValue = minimumOrderValue,
            maximumDiscount = maximumDiscount,
            usageLimit = usageLimit,
            usagePerCustomer = usagePerCustomer,
            validFrom = validFrom,
            validUntil = validUntil,
            applicableProducts = applicableProducts,
            applicableCategories = applicableCategories,
            excludedProducts = excludedProducts,
            customerGroups = customerGroups,
            isFirstOrderOnly = isFirstOrderOnly,
            autoApply = autoApply,
            stackable = stackable,
        )
    }

    /**
     * Compares the stored type exactly and case-sensitively, so "percentage" gives false; having
     * only a getter and no backing field, this property is not written by the serializer.
     */
    val isPercentage: Boolean get() = discountType == TYPE_PERCENTAGE
}
