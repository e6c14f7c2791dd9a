// Stand-in for peekaboo's image picker (com.preat.peekaboo, served only as Android/iOS artifacts, none for the JVM).
// Only the members the project calls: launch() opens a desktop file dialog and hands the chosen images' bytes
// to onResult.
package com.preat.peekaboo.image.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame

sealed class SelectionMode {
    data object Single : SelectionMode()
}

class ImagePickerLauncher(
    private val selectionMode: SelectionMode,
    private val scope: CoroutineScope,
    private val onResult: (List<ByteArray>) -> Unit,
) {
    fun launch() {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                val dialog = FileDialog(null as Frame?, "Select image", FileDialog.LOAD)
                dialog.isMultipleMode = selectionMode != SelectionMode.Single
                dialog.isVisible = true
                dialog.files.map { it.readBytes() }
            }
            onResult(bytes)
        }
    }
}

@Composable
fun rememberImagePickerLauncher(
    selectionMode: SelectionMode = SelectionMode.Single,
    scope: CoroutineScope,
    onResult: (List<ByteArray>) -> Unit,
): ImagePickerLauncher {
    val latest = rememberUpdatedState(onResult)
    return remember(selectionMode, scope) { ImagePickerLauncher(selectionMode, scope) { latest.value(it) } }
}
