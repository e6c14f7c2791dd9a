/*
 * Maps each category to the folder key string it carries.
 */
package com.seldaro.media.model

/**
 * Well-known folder constants for the common categories.
 */
enum class MediaCategory(val key: String) {
    AVATAR("avatar"),
    COVER("cover"),
    LOGO("logo"),
    BANNER("banner"),
    PRODUCT("products"),
    POST("posts"),
    CAMPAIGN("campaigns"),
    MENU("menus"),
    CATALOG("catalog"),
    STORE_IMAGE("images"),
    /**
     * Uses the same key "banner" as BANNER, so the key alone cannot tell these two apart.
     */
    STORE_BANNER("banner"),
    DELIVERY_PROOF("proof"),
    ATTACHMENT("attachments"),
    UPLOAD("uploads"),
    ;
}
