package com.seldaro.ai.ui.screens

/**
 * Private to this file; names the tree, editor and chat panes.
 */
private enum class SessionPane {
    TREE,
    EDITOR,
    CHAT,
}
