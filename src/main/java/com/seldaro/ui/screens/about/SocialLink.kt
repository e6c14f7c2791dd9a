/*
 * Immutable name, handle and vector icon, with value equality and copy from the data class.
 */
package com.seldaro.ui.screens.about

import androidx.compose.ui.graphics.vector.ImageVector

data class SocialLink(
    val name: String,
    val handle: String,
    val icon: ImageVector
)
