/*
 * Holds the coupon feature's constants: an API path prefix and event names for creating, updating,
 * updating images, retrieving and deleting coupons.
 */
package com.seldaro.core.feature.inventory.coupon.event

/**
 * The private constructor prevents instances, so the values are only read through the companion
 * object.
 */
class CouponEvent private constructor(){
    companion object{
        const val api = "/api/inventory/coupon/"
        const val create = "CREATE_PRODUCT_COUPON"
        const val update = "UPDATE_PRODUCT_COUPON"
        const val update_IMAGE = "UPDATE_PRODUCT_COUPON_IMAGE"
        const val retrieve = "RETRIEVE_PRODUCT_COUPON"
        const val delete = "DELETE_PRODUCT_COUPON"
    }
}
