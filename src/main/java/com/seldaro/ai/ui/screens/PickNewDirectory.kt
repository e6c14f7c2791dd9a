/*
 * Fills the new-directory path from a directory picked through the file system.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem

@Suppress("unused")
private suspend fun pickNewDirectory(
    fileSystem: FileSystem,
    newDirPath: MutableState<String>,
    addError: MutableState<String?>,
) {
    // A null result skips both updates, keeping the old path and error.
    fileSystem.pickDirectory()?.let { picked ->
        newDirPath.value = picked
        addError.value = null
    }
}
