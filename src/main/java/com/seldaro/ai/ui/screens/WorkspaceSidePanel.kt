package com.seldaro.ai.ui.screens

/**
 * label holds the display text, which matches each constant's name here.
 */
private enum class WorkspaceSidePanel(
    val label: String,
) {
    Chat("Chat"),
    Preview("Preview"),
}
