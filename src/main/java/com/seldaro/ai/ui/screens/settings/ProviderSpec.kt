/*
 * Describes one provider entry: its id, names, icon and placeholder text.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

data class ProviderSpec(
    val id: String,
    val displayName: String,
    val shortName: String,
    val icon: ImageVector,
    val placeholder: String
)
