/*
 * Shows a short snackbar naming a closed resource with a Reopen action, suspending until it ends.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.seldaro.ai.mcp.McpResource

private suspend fun showClosedResourceSnackbar(
    snackbarHostState: SnackbarHostState,
    closed: McpResource,
    openResource: (McpResource) -> Unit,
) {
    val snackbarResult = snackbarHostState.showSnackbar(
        message = "Closed ${closed.name}",
        actionLabel = "Reopen",
        duration = SnackbarDuration.Short,
    )
    // Only a tap on Reopen reopens the resource; a dismissal or timeout leaves it closed.
    if (snackbarResult == SnackbarResult.ActionPerformed) {
        openResource(closed)
    }
}
