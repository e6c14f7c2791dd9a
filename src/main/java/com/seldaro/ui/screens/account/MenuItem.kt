/*
 * Icon, title and click callback, where equality compares the callback by identity.
 */
package com.seldaro.ui.screens.account

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val icon: ImageVector,
    val title: String,
    val onClick: () -> Unit
)
