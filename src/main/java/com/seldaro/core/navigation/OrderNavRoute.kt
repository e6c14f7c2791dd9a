package com.seldaro.core.navigation

/**
 * Order feature route paths for navigation.
 */
class OrderNavRoute private constructor() {
    /**
     * Plain string paths sharing the "order/" prefix; root alone keeps the trailing slash, so it
     * is a prefix rather than a sibling route.
     */
    companion object {

        /** Root route for order screens */
        const val root = "order/"

        /** Order creation screen route */
        const val create = "order/create"

        /** Order list screen route */
        const val list = "order/list"

        /** Order details screen route */
        const val details = "order/details"

        /** Order selection screen route */
        const val select = "order/select"

        /** Order update/edit screen route */
        const val update = "order/update"
    }
}
