/*
 * Checks CouponCodeCommerceHandler's discount arithmetic for percentage and fixed coupons and the
 * text it shows for each; the handler is built directly, with no Koin context.
 */
package com.seldaro.commerce.feature.coupon

import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.money.Money
import org.junit.Assert.assertEquals
import org.junit.Test

class CouponDiscountTest {
    private val handler = CouponCodeCommerceHandler()

    @Test
    fun discountIsCappedAndNeverExceedsTheTotal() {
        val pct = CouponCode(discountType = "PERCENTAGE", discountValue = 20.0, maximumDiscount = Money.fromDouble(15.0))
        // 20% of 50 is 10, which is under the cap; 20% of 200 is 40, so the maximumDiscount of 15
        // applies instead.
        assertEquals(Money.fromDouble(10.0), handler.calculateDiscount(pct, Money.fromDouble(50.0)))
        assertEquals(Money.fromDouble(15.0), handler.calculateDiscount(pct, Money.fromDouble(200.0)))
        val fixed = CouponCode(discountType = "FIXED", discountValue = 50.0, minimumOrderValue = Money.fromDouble(20.0))
        // The fixed 50 is cut down to the order total of 30; an order of 10 is below the
        // minimumOrderValue of 20 and gets zero.
        assertEquals(Money.fromDouble(30.0), handler.calculateDiscount(fixed, Money.fromDouble(30.0)))
        assertEquals(Money.ZERO, handler.calculateDiscount(fixed, Money.fromDouble(10.0)))
    }

    @Test
    fun discountDisplay() {
        // Percentage values drop their fraction, 12.9 to 12, while fixed amounts round to two
        // decimals behind a "Rs. " prefix.
        assertEquals("12%", handler.formatDiscountDisplay(CouponCode(discountType = "PERCENTAGE", discountValue = 12.9)))
        assertEquals("Rs. 12.35", handler.formatDiscountDisplay(CouponCode(discountType = "FIXED", discountValue = 12.346)))
    }
}
