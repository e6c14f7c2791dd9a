/*
 * Holds fixed home-module route strings as compile-time constants on a class that cannot be
 * instantiated, so callers use the companion.
 */
package com.seldaro.core.navigation

/** Compile-time route constants for the home module. */
class HomeNavRoute private constructor() {
    companion object {
        /**
         * Only root ends with a slash; each other route adds one segment after "home/".
         */
        const val root: String = "home/"
        const val categories: String = "home/categories"
        const val stores: String = "home/stores"
        const val nearby: String = "home/nearby"
        const val order: String = "home/order"
        const val account: String = "home/account"
    }
}
