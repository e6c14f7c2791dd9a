package com.seldaro.ui.liquid.card

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation destination: a [label] paired with an [icon]. */
data class NavItem(val label: String, val icon: ImageVector)
