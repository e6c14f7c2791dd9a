package com.seldaro.ai.commands

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single action surfaced in the command palette.
 *
 * Commands are pure data plus a deferred [perform] lambda so the registry can be
 * assembled from many sources and filtered/ranked purely on the query string.
 */
data class PaletteCommand(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    /** Section heading used to group the command. */
    val group: String,
    val icon: ImageVector? = null,
    /** Extra terms folded into fuzzy matching (e.g. aliases). */
    val keywords: String = "",
    val perform: () -> Unit,
)
