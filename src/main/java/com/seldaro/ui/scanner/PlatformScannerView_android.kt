package com.seldaro.ui.scanner

import androidx.compose.runtime.Composable

/**
 * onScanned is never called here; codes arrive only through onManualEntry.
 */
@Composable
fun PlatformScannerView(
    scannerMode: ScannerMode,
    onScanned: (String) -> Unit,
    onManualEntry: (String) -> Unit,
) {
    // No camera scanning here; always falls back to manual entry.
    ManualEntryFallback(scannerMode = scannerMode, onSubmit = onManualEntry)
}
