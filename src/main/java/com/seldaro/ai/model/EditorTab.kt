package com.seldaro.ai.model

/**
 * EditorTab - Represents an open file tab in the editor
 */
data class EditorTab(
    val id: String,
    val title: String,
    val fullPath: String,
    val content: String = "",
    val isDirty: Boolean = false,
    val language: String? = null
)
