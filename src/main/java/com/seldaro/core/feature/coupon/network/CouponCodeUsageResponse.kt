/*
 * Decodes a coupon-usage reply; defaults let absent status, message or payload keys still decode.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponUsage
import kotlinx.serialization.Serializable

@Serializable
data class CouponCodeUsageResponse(
  val status: String = "",
  val message: String = "",
  val payload: CouponUsage? = null,
)
