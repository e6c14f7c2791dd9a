package com.seldaro.core.navigation

import kotlinx.coroutines.flow.StateFlow

/**
 * Cross-platform navigation abstraction.
 */
interface Navigator {

    /**
     * Current destination (top of back stack); null while the back stack is empty.
     */
    val current: StateFlow<TypeSafeRoute?>

    /**
     * Full back stack. First element is the root destination.
     */
    val backStack: StateFlow<List<TypeSafeRoute>>

    /**
     * Navigate to a destination with optional navigation options.
     *
     * @return `true` if navigation was handled.
     */
    fun navigate(route: TypeSafeRoute, options: NavOptions = NavOptions.Default): Boolean

    /**
     * Pop the top destination from the back stack.
     *
     * @return `true` if popped; `false` if already at root.
     */
    fun pop(): Boolean

    /**
     * Pop to a specific destination.
     *
     * @param inclusive When true, also pops the destination itself.
     * @return `true` if target was found in the back stack.
     */
    fun popTo(route: TypeSafeRoute, inclusive: Boolean = false): Boolean

    /**
     * Clear the back stack to the given destination (exclusive).
     */
    fun clearTo(route: TypeSafeRoute)
}
