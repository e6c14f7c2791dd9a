package com.seldaro.ui.component.premium

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single action entry: an icon, a label and the handler run on click.
 */
data class FabAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
