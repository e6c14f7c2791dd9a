/*
 * Shows caller-supplied content in a modal dialog whose visibility is driven only by
 * AlertViewModel's isAlertVisible flow. Other code opens or closes the dialog by changing that
 * state. Dismiss requests go to dismissAlert, and the content is stacked in a top-aligned column
 * on a flat surface.
 */
package com.seldaro.ui.component.alert

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.seldaro.commerce.feature.alert.viewModel.AlertViewModel

@Composable
fun AlertDialogue(
    viewModel: AlertViewModel,
    modifier: Modifier = Modifier.wrapContentSize(),
    shape: Shape = CardDefaults.shape,
    colors : CardColors = CardDefaults.cardColors(),
    elevation: CardElevation = CardDefaults.cardElevation(),
    border: BorderStroke? = null,
    content : @Composable ColumnScope.() -> Unit
){
    // Collecting the flow as state makes this recompose whenever visibility changes. While the
    // value is false, nothing is composed, not even the Dialog.
    val isVisible by viewModel.isAlertVisible.collectAsState()
    if (isVisible) {
        // onDismissRequest only calls dismissAlert. The dialog leaves composition once
        // isAlertVisible becomes false.
        Dialog(onDismissRequest = { viewModel.dismissAlert() }) {
            // Both elevations are zero, so the surface draws no shadow or tonal tint. Its shape
            // and border come from the caller.
            Surface(
                modifier = modifier,
                shape = shape,
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = border,
            ) {
                Column(
                    modifier = Modifier.wrapContentSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    content()
                }
            }
        }
    }
}
