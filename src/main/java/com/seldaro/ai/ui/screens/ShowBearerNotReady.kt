/*
 * Shows a snackbar telling the user the MCP bearer token isn't ready.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showBearerNotReady(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("MCP bearer token isn't ready yet. Try again in a moment.")
}
