package com.seldaro.ui.navigation.browser

/** Backend-neutral navigation target used by the app router. */
sealed interface WebNavTarget {
    /** Type-safe NavController route object. */
    data class TypedRoute(val route: Any) : WebNavTarget

    /** String route. */
    data class StringRoute(val route: String) : WebNavTarget
}
