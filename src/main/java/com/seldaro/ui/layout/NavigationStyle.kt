/*
 * Lists the three navigation layouts that adaptiveNavigationStyle picks between.
 */
package com.seldaro.ui.layout

enum class NavigationStyle { BOTTOM_BAR, RAIL, DRAWER }
