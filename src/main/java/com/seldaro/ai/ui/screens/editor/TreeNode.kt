/*
 * Recursive tree entry whose children default to empty and whose language and fullPath default to
 * null.
 */
package com.seldaro.ai.ui.screens.editor

data class TreeNode(
    val id: String,
    val name: String,
    val isDir: Boolean,
    val language: String? = null,
    val fullPath: String? = null,
    val children: List<TreeNode> = emptyList(),
)
