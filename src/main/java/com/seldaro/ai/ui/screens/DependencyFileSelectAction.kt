/*
 * Binds a file to a select callback, giving a zero-argument action that calls onFileSelect with
 * that file.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileListResult

private class DependencyFileSelectAction(
    val onFileSelect: (FileListResult) -> Unit,
    val file: FileListResult
) : () -> Unit {
    override fun invoke() {
        onFileSelect(file)
    }
}
