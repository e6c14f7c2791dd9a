/*
 * Shows a fixed snackbar saying the architecture report was copied, suspending until it is
 * dismissed.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showArchitectureCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Architecture report copied to clipboard")
}
