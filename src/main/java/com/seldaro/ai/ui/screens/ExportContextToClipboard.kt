/*
 * Renders the context store as Markdown, hands it to the copy callback, logs its size, and puts a
 * confirmation with the character count into the snackbar state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.mcp.ContextStore
import com.seldaro.ai.platform.Logger

/**
 * Serialise the current context store to clipboard as Markdown.
 */
private fun exportContextToClipboard(
    contextStore: ContextStore,
    copyToClipboard: (String) -> Unit,
    exportSnackbar: MutableState<String?>,
) {
    val md = contextStore.exportMarkdown()
    copyToClipboard(md)
    // The count is String.length, meaning UTF-16 code units rather than bytes.
    Logger.i("ContextInspector", "Exported context to clipboard (${md.length} chars)")
    exportSnackbar.value = "Copied to clipboard (${md.length} chars)"
}
