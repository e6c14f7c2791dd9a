package com.seldaro.ai.ui.profile

/**
 * App-wide theme override. `System` defers to OS dark/light mode;
 * `Dark` and `Light` force one.
 */
sealed class AppAppearance {
    /**
     * Data objects give each choice singleton equality and a readable toString.
     */
    data object Dark : AppAppearance()
    data object Light : AppAppearance()
    data object System : AppAppearance()
}
