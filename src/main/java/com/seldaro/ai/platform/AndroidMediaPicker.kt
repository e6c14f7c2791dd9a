package com.seldaro.ai.platform

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Routes document picks through an Activity-registered [ActivityResultLauncher].
 *
 * The hosting Activity registers its launcher with [register] and hands each
 * result back through [deliver].
 */
object AndroidMediaPicker {

    @Volatile
    private var launcher: ActivityResultLauncher<Array<String>>? = null

    @Volatile
    private var pending: CompletableDeferred<Uri?>? = null

    /**
     * Serializes picks: pending holds a single deferred, so a second pick waits here until the
     * first completes.
     */
    private val lock = Mutex()

    val isRegistered: Boolean
        get() = launcher != null

    fun register(launcher: ActivityResultLauncher<Array<String>>) {
        this.launcher = launcher
    }

    fun unregister() {
        launcher = null
        // Resume a suspended pick with null so it never hangs once the launcher is gone.
        pending?.complete(null)
        pending = null
    }

    /** Completes the pick in progress, if any, with [uri]. */
    fun deliver(uri: Uri?) {
        pending?.complete(uri)
        pending = null
    }

    /**
     * Launches the contract with [mimeTypes] and suspends until a result is
     * delivered. Resolves to `null` when no launcher is registered or the
     * launch fails.
     */
    suspend fun pick(mimeTypes: Array<String>): Uri? = lock.withLock {
        val registered = launcher ?: return null
        val result = CompletableDeferred<Uri?>()
        pending = result

        // A failed launch clears pending and returns null; awaiting would otherwise suspend
        // forever, since nothing delivers.
        if (runCatching { registered.launch(mimeTypes) }.isFailure) {
            pending = null
            return null
        }
        result.await()
    }

    fun contract(): ActivityResultContracts.OpenDocument = ActivityResultContracts.OpenDocument()
}
