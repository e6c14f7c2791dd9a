/*
 * Shows a snackbar saying whether auto-reindex was just enabled or paused.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.material3.SnackbarHostState

private suspend fun showAutoReindexSnackbar(snackbarHost: SnackbarHostState, on: Boolean) {
    snackbarHost.showSnackbar(if (on) "Auto-reindex enabled" else "Auto-reindex paused")
}
