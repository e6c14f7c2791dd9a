package com.seldaro.auth.core.store

import android.content.SharedPreferences
import com.seldaro.core.location.LocationManager

/**
 * Process-wide encrypted K/V store.
 *
 * Opens lazily on first use, once [LocationManager] provides a context. On any failure the
 * store recovers within [SecurePrefsBackend]'s contract (see [prefs]); when that is
 * exhausted it never crashes a sign-in over a token store it could not open — it falls
 * back to an in-memory store and logs an error. The next process can try again.
 */
internal class SecureStore(private val backendProvider: () -> SecurePrefsBackend?) {

    /** Production wiring: the real backend, or none when no context has been captured yet. */
    constructor() : this(
        backendProvider = {
            LocationManager.getContext()
                ?.let(::EncryptedPrefsBackend)
        },
    )

    /** Guards opening + recovery only; steady-state reads race nothing that matters here. */
    private val lock = Any()

    /**
     * `null` means "not opened yet" or "opened and now broken". Volatile because it is read
     * outside [lock] on the steady-state path.
     */
    @Volatile
    private var encrypted: SharedPreferences? = null

    /** The backend handed to the first open; `null` until then. */
    private var backend: SecurePrefsBackend? = null

    /** The single reset budget for the whole process lifetime. */
    private var resetDone = false

    /**
     * Set when recovery is exhausted: every remaining operation would otherwise re-run the
     * same losing sequence for the rest of the process. Latching here makes the fallback
     * immediate. Only ever set under [lock], but read unlocked on the steady-state path,
     * hence volatile.
     */
    @Volatile
    private var degraded = false

    /** Degraded-mode values, guarded by their own monitor rather than [lock]. */
    private val fallback = mutableMapOf<String, String>()

    /**
     * apply() queues the disk write asynchronously, so a later disk failure never reaches the
     * catch in withEncrypted.
     */
    fun store(key: String, value: String) = withEncrypted(
        inMemory = { synchronized(fallback) { fallback[key] = value } },
        operation = { it.edit().putString(key, value).apply() },
    )

    /**
     * A value written before degrading is not copied into fallback, so it reads as null once
     * degraded.
     */
    fun retrieve(key: String): String? = withEncrypted(
        inMemory = { synchronized(fallback) { fallback[key] } },
        operation = { it.getString(key, null) ?: synchronized(fallback) { fallback[key] } },
    )

    fun clear() {
        withEncrypted(
            inMemory = { },
            operation = { it.edit().clear().apply() },
        )
        // Cleared on every path: values written while no context was available sit in fallback,
        // and the encrypted store may open on a later call.
        synchronized(fallback) { fallback.clear() }
    }

    fun remove(key: String) {
        withEncrypted(
            inMemory = { },
            operation = { it.edit().remove(key).apply() },
        )
        // As in clear(): fallback can hold this key from a pass before the store opened.
        synchronized(fallback) { fallback.remove(key) }
    }

    /**
     * Runs [operation] against the encrypted prefs, recovering at most once on failure,
     * then degrades to [inMemory].
     */
    private fun <T> withEncrypted(inMemory: () -> T, operation: (SharedPreferences) -> T): T {
        val prefs =
            prefs()
                ?: run {
                    // No usable encrypted store on this pass: use the in-memory fallback.
                    return inMemory()
                }
        // Exception, not Throwable: Error types (OOM, StackOverflow) must propagate.
        return try {
            operation(prefs)
        } catch (operationFailure: Exception) {
            val recovered = recover(failed = prefs, cause = operationFailure)
            if (recovered == null) {
                inMemory()
            } else {
                try {
                    // At most one retry per call: a second failure degrades and never runs recover
                    // again.
                    operation(recovered)
                } catch (retryFailure: Exception) {
                    // The recovered instance still rejects the operation: degrade rather than loop.
                    degrade(retryFailure)
                    inMemory()
                }
            }
        }
    }

    /**
     * The currently-open prefs, opening on demand; `null` while no backend can be obtained
     * or once recovery is exhausted.
     */
    private fun prefs(): SharedPreferences? {
        // Lock-free fast path; encrypted is volatile, so a published instance is seen by every
        // thread.
        encrypted?.let {
            return it
        }
        // Exhausted recovery is a terminal state for this process.
        if (degraded) {
            return null
        }
        // Runs outside lock, so the provider may be called by several threads at once and on every
        // pass while no context exists.
        val obtained =
            backendProvider()
                ?: run {
                    // No context yet: log nothing. A context can appear on any later pass.
                    return null
                }
        return synchronized(lock) {
            when {
                // Re-checked under lock: another thread may have opened or degraded the store
                // while this one waited.
                encrypted != null -> encrypted
                degraded -> null
                else -> firstOpen(obtained)
            }
        }
    }

    /**
     * First attempt to open the store. A failure here goes through the same
     * reset-then-degrade sequence as [recover].
     */
    private fun firstOpen(candidate: SecurePrefsBackend): SharedPreferences? {
        // Recorded even when the open fails; recover resets this backend on any later failure.
        backend = candidate
        return candidate.openCatching()
            .fold(
                onSuccess = {
                    encrypted = it
                    it
                },
                onFailure = { cause -> resetOrDegrade(candidate, cause, trigger = "open") },
            )
    }

    /**
     * Runs recovery for [failed] and returns the live prefs, or `null` once exhausted.
     * [failed] pins the recovery to the instance that actually failed: a thread that lost
     * the race must not wipe the store another thread just installed; it gets that
     * instance back instead, and the caller retries its operation against it.
     */
    private fun recover(failed: SharedPreferences, cause: Exception): SharedPreferences? =
        synchronized(lock) {
            // Identity, not equality: any other instance, or null after a degrade, means another
            // thread already acted, so its result is returned unchanged and no second reset runs.
            if (encrypted !== failed) {
                return@synchronized encrypted
            }
            // Cleared before the reset so unlocked readers in prefs() stop handing out the failed
            // instance and wait on lock instead.
            encrypted = null
            // Without a backend there is nothing to reset.
            val current = backend
            if (current == null) {
                degrade(cause)
            } else {
                resetOrDegrade(current, cause, trigger = "read or write")
            }
        }

    /**
     * Spends the one-per-process reset budget when the cause reads as an unreadable store;
     * otherwise degrades.
     */
    private fun resetOrDegrade(
        target: SecurePrefsBackend,
        cause: Throwable,
        trigger: String,
    ): SharedPreferences? {
        // resetDone is checked first, so a second unreadable failure in the same process degrades
        // instead of wiping again; for example, open fails, the reset recreates the file, then a
        // later write fails with an IOException and the store degrades.
        if (resetDone || !cause.meansUnreadableStore()) {
            return degrade(cause)
        }
        // Spent before the reset steps run, so a reset whose steps fail still uses up the budget.
        resetDone = true
        logWarn(
            "Encrypted token store '$SECURE_PREFS_FILE_NAME' is unreadable on $trigger " +
                "(${cause.causeChain()}), as after a restore from Auto Backup or device " +
                "transfer, which never carries its Keystore key. Its tokens are " +
                "unrecoverable; deleting the file and recreating it. The user signs in again.",
        )
        // Best effort: the open() below is the real test either way.
        bestEffort("delete the prefs file") { target.deletePrefsFile() }
        return target.openCatching()
            .fold(
                onSuccess = { adopt(it, outcome = "file recreated") },
                onFailure = { openFailure -> resetMasterKeyOrDegrade(target, openFailure) },
            )
    }

    /**
     * Reached when a freshly recreated file still fails to open: if the store still reads
     * as unreadable, the Keystore master key is unusable, so it is deleted together with the
     * file and the store is opened once more. Any further failure degrades.
     */
    private fun resetMasterKeyOrDegrade(
        target: SecurePrefsBackend,
        cause: Throwable,
    ): SharedPreferences? {
        // No resetDone check here: this step is only reached inside the single reset just spent.
        if (!cause.meansUnreadableStore()) {
            return degrade(cause)
        }
        logWarn(
            "Encrypted token store still unreadable after recreating the file " +
                "(${cause.causeChain()}): the Keystore master key '_androidx_security_master_key_' " +
                "is unusable. Deleting it and recreating the file once more.",
        )
        bestEffort("delete the master key") { target.deleteMasterKey() }
        // Delete the file too, whether or not the key deletion succeeded.
        bestEffort("delete the prefs file") { target.deletePrefsFile() }
        return target.openCatching()
            .fold(
                onSuccess = { adopt(it, outcome = "file and master key recreated") },
                onFailure = { secondOpenFailure -> degrade(secondOpenFailure) },
            )
    }

    /** Installs a recovered prefs instance and logs the recovery. */
    private fun adopt(prefs: SharedPreferences, outcome: String): SharedPreferences {
        // Only reached under lock, from firstOpen or recover, so this write cannot interleave with
        // another recovery.
        encrypted = prefs
        logWarn("Encrypted token store healthy again ($outcome).")
        return prefs
    }

    /** Terminal fallback: discard the dead instance and stop retrying for the rest of this process. */
    private fun degrade(cause: Throwable): SharedPreferences? {
        // The monitor is reentrant, so this runs both inside recovery and from the retry path in
        // withEncrypted, which holds no lock.
        synchronized(lock) {
            encrypted = null
            if (degraded) {
                return null // idempotent: log once per process
            }
            degraded = true
        }
        // Logged outside lock so a slow logger does not hold up threads waiting to open.
        logError(
            "Encrypted token store unavailable (${cause.causeChain()}); " +
                "using an in-memory store for the rest of this process. " +
                "Sign-in works but will not survive an app restart.",
        )
        // Always null, so callers can return degrade(...) directly as their prefs result.
        return null
    }
}
