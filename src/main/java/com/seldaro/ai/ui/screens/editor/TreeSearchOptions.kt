/*
 * Three tree-search flags, each false unless the caller sets it.
 */
package com.seldaro.ai.ui.screens.editor

data class TreeSearchOptions(
    val caseSensitive: Boolean = false,
    val regex: Boolean = false,
    val inPaths: Boolean = false,
)
