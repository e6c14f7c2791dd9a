/*
 * Holds remote URLs for icons, business card backgrounds, store badges and promotional images on a
 * companion object. Callers read them as ImageAsset members without an instance, and the private
 * constructor prevents creating one. The two collections are built once from literals when the
 * companion is first initialized. The business card array reuses the four card constants in order,
 * while the client list is a single mutable ArrayList that every caller shares. shoppingBagIcon
 * and shopIcon hold the same URL as separate constants, so editing one leaves the other unchanged.
 */
package com.seldaro.core.theme

/**
 * Image and icon URLs used throughout the app.
 */
class ImageAsset private constructor() {
    /**
     * Only allBusinessCarBackground and satisfiedClients are plain vals, because arrays and lists
     * can't be const. Every other member is a compile-time String constant that Kotlin inlines at
     * each use site.
     */
    companion object {
        // Category Image
        const val categoryMenuIcon = "https://storage.example/icons/category.png"

        // Sub Category Image
        const val subCategoryIcon = "https://storage.example/icons/sub_category.png"

        // Product Image
        const val productMenuIcon = "https://storage.example/icons/product.png"

        // Inventory Image
        const val inventory = "https://storage.example/icons/shop.png"

        // Four Cards Background (Business)
        const val businessCard1 = "https://storage.example/icons/business_card1.png"
        /**
         * allBusinessCarBackground holds the cards in declaration order, so card N is at index N
         * minus 1; this one is at index 1.
         */
        const val businessCard2 = "https://storage.example/icons/business_card2.png"
        /**
         * Index 2 of allBusinessCarBackground.
         */
        const val businessCard3 = "https://storage.example/icons/business_card3.png"
        /**
         * Index 3, the last slot of the four-entry allBusinessCarBackground array.
         */
        const val businessCard4 = "https://storage.example/icons/business_card4.png"

        // All Business Card Backgrounds
        val allBusinessCarBackground = arrayOf(businessCard1, businessCard2, businessCard3, businessCard4)

        // Business Icon
        const val businessIcon = "https://storage.example/icons/briefcase.png"
        // Customer Icon
        const val customerIcon = "https://storage.example/icons/customer.png"

        // Employee Icon
        const val employeeIcon = "https://storage.example/icons/employee.png"

        // Sale Icon
        const val saleIcon = "https://storage.example/icons/chart-square.png"

        // Rupee Icon (Google Fonts)
        const val rupeeIcon = "https://fonts.googleapis.com/css2?family=Material+Symbols+Outlined:opsz,wght,FILL,GRAD@20..48,100..700,0..1,-50..200"

        // Shopping Bag Icon
        const val shoppingBagIcon = "https://storage.example/remote_icons/shop_icon.png"

        // Dashboard Icon
        const val dashboardIcon = "https://storage.example/icons/dashboard.png"

        // Logout Icon
        const val logoutIcon = "https://storage.example/remote_icons/log_out.png"

        // Arrow Left Icon
        const val arrowLeftIcon = "https://storage.example/remote_icons/arrow_left.png"

        // Arrow Right Icon
        const val arrowRightIcon = "https://storage.example/remote_icons/arrow_right.png"

        // Person Icon
        const val person = "https://storage.example/remote_icons/person.png"

        // Lock Icon
        const val lock = "https://storage.example/remote_icons/lock.png"

        // Phone Icon
        const val phone = "https://storage.example/remote_icons/phone.png"

        // ------------------------------------
        // Shop Icon
        const val shopIcon = "https://storage.example/remote_icons/shop_icon.png"
        // User Icon
        const val userIcon = "https://storage.example/remote_icons/profile.png"

        // Shopping Cart Icon
        const val shoppingCart = "https://storage.example/remote_icons/shopping_cart.png"

        // Search Icon
        const val searchIcon = "https://storage.example/remote_icons/search_icon.png"

        // Cart Icon
        const val cartIcon = "https://storage.example/remote_icons/cart_icon.png"

        // Receipt Icon
        const val receiptIcon = "https://storage.example/remote_icons/receipt_icon.png"

        // Satisfied Clients Images
        val satisfiedClients = arrayListOf(
            "https://storage.example/playstore/satisfied_clients/first_client.png",
            "https://storage.example/playstore/satisfied_clients/second_client.png",
            "https://storage.example/playstore/satisfied_clients/third_client.png",
            "https://storage.example/playstore/satisfied_clients/fourth_client.png",
            "https://storage.example/playstore/satisfied_clients/fifth_client.png"
        )

        // ------------------------------------
        // Store Screenshot
        const val screenshot1 = "https://storage.example/playstore/home_banner_image.png"

        /**
         * Badge image for the Google Play store, kept beside the store screenshot above.
         */
        const val playStoreButton = "https://storage.example/apps/google-play.png"

        /**
         * Badge image for the App Store, paired with playStoreButton.
         */
        const val appStoreButton = "https://storage.example/apps/app-store.png"

        /**
         * Unlike the entries above, this points to a zipped .dmg download rather than a picture,
         * so it shouldn't be loaded as an image.
         */
        const val macosAppLink = "https://storage.example/apps/app.dmg.zip"
    }
}
