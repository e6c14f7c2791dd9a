/*
 * Shows a centered manual-entry screen for when the camera is unavailable, with a title, a hint, a
 * single-line text field and a Submit button. The typed text is held in local remembered state.
 * Pressing Submit trims that text and passes it to onSubmit only if something is left. The scanner
 * mode changes only the title and the field label.
 */
package com.seldaro.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
internal fun ManualEntryFallback(
    scannerMode: ScannerMode,
    onSubmit: (String) -> Unit,
) {
    // The text survives recomposition but not leaving the composition, and it is not cleared after
    // a submit, so the field keeps what was typed.
    var state by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .padding(SeldaroDesignSystem.spacing.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // QR_CODE gets the QR title, and every other mode, including BAR_CODE, gets the barcode
        // title; the label below follows the same rule.
        Text(
            if (scannerMode == ScannerMode.QR_CODE) "QR Code Scanner" else "Barcode Scanner",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
        Text(
            "Camera not available. Enter code manually.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
        OutlinedTextField(
            value = state,
            onValueChange = { state = it },
            label = { Text(if (scannerMode == ScannerMode.QR_CODE) "Paste QR code link" else "Enter barcode") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.lg))
        // The button stays enabled while the field is empty, and the check happens in the click
        // handler instead: "  123 " submits "123", while "   " calls nothing.
        Button(
            onClick = {
                val value = state.trim()
                if (value.isNotEmpty()) onSubmit(value)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Submit") }
    }
}
