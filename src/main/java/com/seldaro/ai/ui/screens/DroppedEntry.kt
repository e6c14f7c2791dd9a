package com.seldaro.ai.ui.screens

/**
 * One dropped path, and whether it is a directory.
 */
data class DroppedEntry(val path: String, val isDirectory: Boolean)
