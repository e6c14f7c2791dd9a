/*
 * Holds the coupon route paths as string constants: the base path api and nine sub-paths, each
 * starting with a slash.
 */
package com.seldaro.core.feature.coupon.event

object CouponCodeEvent {
    const val api = "/api/coupon"
    const val create = "/create"
    const val update = "/update"
    const val delete = "/delete"
    const val retrieve = "/retrieve"
    const val retrieveAll = "/retrieve_all"
    const val validate = "/validate"
    const val apply = "/apply"
    const val checkUsage = "/check_usage"
    const val getUsageHistory = "/usage_history"
}
