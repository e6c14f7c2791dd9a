package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.runtime.Composable
import com.seldaro.ai.model.CallGraphEntry

// Item content for the callers list: one NavRow per call-graph entry.
fun codeNavItem(
    items: List<CallGraphEntry>,
    onOpen: (String, Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val caller = items[index]
    val symbolName = caller.symbolName
    val signature = caller.signature
    val signatureText = signature?.takeIf { str -> str.isNotBlank() }
    val relativePath = caller.relativePath
    val lineNumber = caller.lineNumber
    val imageVector = Icons.Default.CallMade
    val callerOpen = { onOpen(caller.filePath, caller.lineNumber) }
    NavRow(symbolName, signatureText, relativePath, lineNumber, imageVector, callerOpen)
}
