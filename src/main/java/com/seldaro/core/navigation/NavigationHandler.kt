package com.seldaro.core.navigation

/**
 * Interface for handling navigation actions across different platforms.
 *
 * @see TypeSafeRoute for route contracts
 */
@Deprecated(
    message = "Use Navigator instead. NavigationHandler will be removed in SDK 3.0.",
    replaceWith = ReplaceWith("Navigator", "com.seldaro.core.navigation.Navigator")
)
/**
 * Deprecated in favour of Navigator but kept so existing callers still compile: every deprecation
 * here is WARNING level, so the string overload and goBack stay callable. Prefer navigateBackSafe
 * and navigateBackTo when the caller must know whether a pop happened, since goBack and popAll
 * report nothing back.
 */
interface NavigationHandler {
    /**
     * Navigate to a specific route using type-safe navigation.
     *
     * @param route Type-safe route
     */
    fun navigate(route: TypeSafeRoute)
    
    /**
     * Navigate to a specific route using string-based navigation.
     *
     * @param route Route string (e.g., "auth/landing")
     */
    @Deprecated(message = "String-based navigation is banned. Use navigate(TypeSafeRoute) instead.", level = DeprecationLevel.WARNING)
    fun navigate(route: String)
    
    /**
     * Pop back stack to a specific destination.
     *
     * @param route Destination route to pop to
     * @param inclusive Whether to include destination in pop (default: false)
     * @return true if navigation occurred, false if popping failed
     */
    fun navigateBackTo(route: TypeSafeRoute, inclusive: Boolean = false): Boolean
    
    /**
     * Pop the current destination from back stack.
     */
    @Deprecated(message = "Use navigateBackSafe() instead.", replaceWith = ReplaceWith("navigateBackSafe()"), level = DeprecationLevel.WARNING)
    fun goBack()
    
    /**
     * Pop the back stack safely (returns boolean flag).
     *
     * @return true if popping succeeded, false if at root
     */
    fun navigateBackSafe(): Boolean
    
    /**
     * Pop all destinations from back stack.
     *
     * WARNING: Use sparingly, may confuse user navigation.
     */
    fun popAll()
}
