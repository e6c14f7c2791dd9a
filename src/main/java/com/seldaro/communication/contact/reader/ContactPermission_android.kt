/*
 * Compose helper that registers a READ_CONTACTS permission request and returns a trigger callback,
 * passing the user's grant result to onResult.
 */
package com.seldaro.communication.contact.reader

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

@Composable
internal fun rememberContactPermissionLauncher(
    onResult: (Boolean) -> Unit
): () -> Unit {
    val launcher: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted: Boolean ->
            onResult(granted)
        }

    // The returned lambda can be called later, for example from a click handler, and each call
    // launches the request again.
    return { launcher.launch(android.Manifest.permission.READ_CONTACTS) }
}
