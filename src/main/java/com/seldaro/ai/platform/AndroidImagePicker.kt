package com.seldaro.ai.platform

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex

/**
 * Routes a single system-photo-picker request between a registered
 * [ActivityResultLauncher] (owned by the UI) and the suspending [pick] call.
 *
 * The in-flight request is a plain [CompletableDeferred], completed by
 * [deliver] with the picked [Uri] (or null when nothing was selected).
 *
 * Always restricted to [ActivityResultContracts.PickVisualMedia.ImageOnly].
 */
object AndroidImagePicker {
    @Volatile
    private var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    fun isRegistered(): Boolean = launcher != null

    /**
     * Registers the launcher used by [pick]; paired with [unregister].
     */
    fun register(launcher: ActivityResultLauncher<PickVisualMediaRequest>) {
        this.launcher = launcher
    }

    /**
     * Drops the launcher. Also completes any in-flight [pick] with null so
     * that it doesn't stay suspended forever.
     */
    fun unregister() {
        launcher = null
        pending?.complete(null)
        pending = null
    }

    fun deliver(uri: Uri?) {
        // A result with no pending request is ignored, so a late delivery after unregister is
        // harmless.
        pending?.complete(uri)
        pending = null
    }

    /**
     * Presents the system photo picker and suspends until the user picks an
     * image (returns its content [Uri]) or cancels (returns null). Also
     * returns null when no launcher is registered or launching fails.
     *
     * Calls are serialized: a concurrent call waits until the previous one
     * has finished.
     */
    suspend fun pick(): Uri? {
        // The lock is held across await, so every pick must end through deliver, unregister or a
        // launch failure. Otherwise later calls wait forever.
        lock.lock()
        return try {
            val platformLauncher = launcher ?: return null
            val deferred = CompletableDeferred<Uri?>()
            // Set before launching so that a result delivered during launch still finds the
            // request.
            pending = deferred
            val success = runCatching {
                platformLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }.isSuccess
            if (!success) {
                // Cleared so that a stray later deliver can't complete a request that no caller is
                // waiting on.
                pending = null
                return null
            }
            deferred.await()
        } finally {
            lock.unlock()
        }
    }

    private val lock = Mutex()

    fun contract(): ActivityResultContracts.PickVisualMedia = ActivityResultContracts.PickVisualMedia()
}
