package com.seldaro.ai.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** External file drag-and-drop is a no-op on Android. */
@Composable
fun Modifier.externalFileDropTarget(
    enabled: Boolean,
    onDrop: (List<String>) -> Unit,
): Modifier = this
