package com.seldaro.ai.platform

import android.os.Build
import android.os.FileObserver
import com.seldaro.ai.common.Constants
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Android inotify-backed [FileWatcher]. `FileObserver` is per-directory (not
 * recursive), so each root's whole tree is registered on [Dispatchers.IO]
 * (see [registerRecursive]).
 *
 *  - **Event mask.** Watchers are registered with [EVENT_MASK]
 *    (CLOSE_WRITE, MODIFY, MOVED_FROM, MOVED_TO, CREATE, DELETE) rather than
 *    [FileObserver.ALL_EVENTS].
 *  - **Bounded + off-thread recursion.** registerRecursive runs on IO, never
 *    walks into ignored directories, and the total number of watched
 *    directories is capped at [MAX_TOTAL_WATCHED_DIRS].
 */
class AndroidFileWatcher : FileWatcher {

    private val _changes = MutableSharedFlow<Set<String>>(extraBufferCapacity = 64)
    override val changes: Flow<Set<String>> = _changes.asSharedFlow()
    override val isSupported: Boolean = true

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val observers = ConcurrentHashMap<String, FileObserver>()
    @Volatile private var currentRoots: Set<String> = emptySet()

    /**
     * The in-flight [registerRecursive] job for [currentRoots]. Kept so that
     * [stop] can cancel a walk that is still registering directories in the
     * background before [observers] are cleared and drained.
     */
    @Volatile private var registrationJob: Job? = null

    override fun start(roots: Set<String>) {
        // Passing the same set that is already active is a no-op, so repeated calls don't tear
        // down and re-walk the tree.
        if (roots == currentRoots) return
        // stop() resets currentRoots to empty, so the new roots must be assigned after it.
        stop()
        currentRoots = roots
        if (roots.isEmpty()) return

        registrationJob = scope.launch {
            var created = 0
            for (path in roots) {
                if (created >= MAX_TOTAL_WATCHED_DIRS) break
                val root = File(path)
                if (!root.isDirectory) continue
                // Each root gets only what is left of the shared cap; with 300 watched under the
                // first root, the next root may add at most 200.
                created += registerRecursive(root, MAX_TOTAL_WATCHED_DIRS - created)
            }
            if (created >= MAX_TOTAL_WATCHED_DIRS) {
                Logger.w(
                    TAG,
                    "Hit MAX_TOTAL_WATCHED_DIRS=$MAX_TOTAL_WATCHED_DIRS while registering inotify watches; deeper " +
                        "directories will not auto-reindex on change (the Reindex action still covers them). The cap exists " +
                        "because the per-process inotify watch limit on Android is much lower than on a desktop kernel and " +
                        "exceeding it fails silently."
                )
            }
        }
    }

    override fun stop() {
        registrationJob?.cancel()
        registrationJob = null
        // Take a snapshot and clear the map first, so later registrations can't be caught up in
        // this teardown loop.
        val doomed = observers.values.toList()
        observers.clear()
        for (obs in doomed) {
            // Each stop is isolated so one failing observer doesn't leave the rest still watching.
            runCatching { obs.stopWatching() }
        }
        currentRoots = emptySet()
    }

    /** Full teardown - stops watching and cancels the background scope. Not
     * part of the [FileWatcher] contract. */
    fun dispose() {
        stop()
        scope.cancel()
    }

    /**
     * Registers [dir] and as many of its descendants as fit in [budget]
     * watched count. Returns how many directories were actually watched.
     */
    private suspend fun registerRecursive(dir: File, budget: Int): Int {
        if (budget <= 0) return 0
        val queue = ArrayDeque<File>()
        queue.addLast(dir)
        var created = 0
        // Only new registrations count against the budget. Directories that are already watched
        // are still walked, but they use none of it.
        while (queue.isNotEmpty() && created < budget) {
            coroutineContext.ensureActive()
            val current = queue.removeFirst()
            // The starting directory itself may carry an ignored name, so it is checked here as
            // well as when children are queued.
            if (current.name in Constants.ignoredDirectories) continue
            if (registerDir(current)) created++
            val children = runCatching { current.listFiles() }.getOrNull() ?: continue
            for (child in children) {
                if (child.isDirectory && child.name !in Constants.ignoredDirectories) {
                    queue.addLast(child)
                }
            }
        }
        return created
    }

    /** Watch a single directory if not already watched. Returns true if newly registered. */
    private fun registerDir(dir: File): Boolean {
        // Keying by canonical path makes aliased paths to one directory share a single watcher.
        // The absolute path is the fallback when resolution throws.
        val path = runCatching { dir.canonicalPath }.getOrElse { dir.absolutePath }
        if (observers.containsKey(path)) return false
        val observer = try {
            newObserver(dir, path)
        } catch (e: Throwable) {
            Logger.w(TAG, "Could not observe a directory: ${e.message}")
            return false
        }
        // Event-driven walks and the initial walk run concurrently on IO, so two threads can build
        // a watcher for the same path.
        if (observers.putIfAbsent(path, observer) != null) {
            // Lost a register race - stop this duplicate watcher.
            runCatching { observer.stopWatching() }
            return false
        }
        runCatching { observer.startWatching() }
        return true
    }

    /**
     * Builds a [FileObserver] for [dir]. SDK 29+ uses the `File` constructor;
     * older versions only have the (deprecated) path-based one.
     */
    @Suppress("DEPRECATION")
    private fun newObserver(dir: File, path: String): FileObserver {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : FileObserver(dir, EVENT_MASK) {
                override fun onEvent(event: Int, eventPath: String?) = handleEvent(path, event, eventPath)
            }
        } else {
            object : FileObserver(path, EVENT_MASK) {
                override fun onEvent(event: Int, eventPath: String?) = handleEvent(path, event, eventPath)
            }
        }
    }

    private fun handleEvent(rootPath: String, event: Int, eventPath: String?) {
        // eventPath is null when the watch target itself is affected.
        if (eventPath.isNullOrEmpty()) return

        // This is the path of the directory that owns the observer, plus the event's relative
        // name: "/d/sub" and "a.txt" give "/d/sub/a.txt".
        val full = "$rootPath/$eventPath"

        // A deleted subdirectory loses its watch, so its entry is dropped to let a recreated one be watched.
        if (event and FileObserver.DELETE != 0) {
            observers.remove(full)?.let { runCatching { it.stopWatching() } }
        }

        // A new directory arriving under a root: watch it (within the remaining
        // budget) instead of reporting it as a changed file.
        if (event and FileObserver.CREATE != 0) {
            val changedFile = File(full)
            if (changedFile.isDirectory) {
                if (changedFile.name in Constants.ignoredDirectories) return
                // This is an estimate from the current map size. For example, 480 watched leaves
                // room for at most 20 more.
                val budget = MAX_TOTAL_WATCHED_DIRS - observers.size
                if (budget > 0) {
                    scope.launch { registerRecursive(changedFile, budget) }
                }
                return
            }
        }
        // tryEmit never blocks the observer thread. The event is lost when nobody is collecting or
        // the 64-slot buffer is full.
        _changes.tryEmit(setOf(full))
    }

    private companion object {
        private const val TAG = "AndroidFileWatcher"

        /** Total directories we'll watch across all roots before the per-process
         * inotify watch limit becomes a concern. Exceeding it is recoverable -
         * new directories just won't get auto-watched. */
        private const val MAX_TOTAL_WATCHED_DIRS = 500

        /** The combined mask we register every watcher with. */
        private const val EVENT_MASK = FileObserver.MODIFY or FileObserver.CLOSE_WRITE or
            FileObserver.MOVED_FROM or FileObserver.MOVED_TO or
            FileObserver.CREATE or FileObserver.DELETE
    }
}
