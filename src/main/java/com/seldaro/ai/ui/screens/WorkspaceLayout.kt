package com.seldaro.ai.ui.screens

/**
 * Any exhaustive when over this enum must be updated when a layout is added.
 */
private enum class WorkspaceLayout { Compact, Split, Wide }
