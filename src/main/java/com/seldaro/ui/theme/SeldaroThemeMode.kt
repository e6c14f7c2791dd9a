/*
 * Defines four theme mode values; declaration order sets each constant's ordinal.
 */
package com.seldaro.ui.theme

enum class SeldaroThemeMode {
    LIGHT,
    DARK,
    BLACK,
    SYSTEM,
}
