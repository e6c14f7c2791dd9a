package com.seldaro.ai.ui.workspace

/**
 * UI settings for the flow: optional tagline, starting dial and country codes, and text.
 */
data class WorkspaceUiConfig(
    val tagline: String? = null,
    val initialDialCode: String = "+91",
    val initialCountryCode: String = "in",
    val strings: WorkspaceUiStrings = WorkspaceUiStrings(),
)
