/*
 * Shows a snackbar naming the data folder path that could not open.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.material3.SnackbarHostState

private suspend fun showOpenFailureSnackbar(snackbarHost: SnackbarHostState, state: AccountScreenState) {
    snackbarHost.showSnackbar("Couldn't open ${state.dataFolderPath}")
}
