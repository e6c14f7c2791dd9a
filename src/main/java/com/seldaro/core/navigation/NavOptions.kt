package com.seldaro.core.navigation

/** How a navigate call treats the back stack and duplicate destinations. */
sealed class NavOptions {

    /** Default push behavior. */
    data object Default : NavOptions()

    /** Replace current destination instead of pushing. */
    data object Replace : NavOptions()

    /** Avoid duplicate destination at top. */
    data object SingleTop : NavOptions()

    /** Clear full back stack before navigate (destructive). */
    data object ClearAll : NavOptions()

    /** Pop to [popTo] then navigate. */
    data class ClearTo(
        val popTo: TypeSafeRoute,
        val inclusive: Boolean = false,
        val singleTop: Boolean = true
    ) : NavOptions()
}
