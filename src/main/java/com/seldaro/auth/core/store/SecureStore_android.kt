package com.seldaro.auth.core.store

import android.content.SharedPreferences
import com.seldaro.core.log.SeldaroLogger
import java.io.IOException
import java.security.GeneralSecurityException

/** Name of the encrypted prefs file created by [EncryptedPrefsBackend]. */
internal const val SECURE_PREFS_FILE_NAME = "friendly_secure_prefs"

/** AndroidKeyStore provider identifier. */
internal const val ANDROID_KEYSTORE = "AndroidKeyStore"

/** Bounds every cause walk: a pathological chain can never hang degradation. */
private const val MAX_CAUSE_DEPTH = 6

/**
 * Whether a failure means "this device's prefs store is unreadable", e.g. a file restored
 * from Auto Backup whose Keystore key never came along: some cause in the chain is a
 * [GeneralSecurityException] or an [IOException].
 */
internal fun Throwable.meansUnreadableStore(): Boolean =
    causes().any { it is GeneralSecurityException || it is IOException }

/** Opens this backend, catching `Exception` and `LinkageError`; other errors propagate. */
internal fun SecurePrefsBackend.openCatching(): Result<SharedPreferences> =
    try {
        Result.success(open())
    } catch (failure: Exception) {
        Result.failure(failure)
    } catch (failure: LinkageError) {
        // Caught so a backend that cannot link falls into recovery or the in-memory store instead
        // of crashing sign-in.
        Result.failure(failure)
    }

/** Every cause, outermost first, bounded by [MAX_CAUSE_DEPTH] and safe against self-causes. */
private fun Throwable.causes(): Sequence<Throwable> =
    generateSequence(this) { it.cause?.takeIf { next -> next !== it } }.take(MAX_CAUSE_DEPTH)

/** Simple class names joined by `<-`, for readable one-line logs. */
internal fun Throwable.causeChain(): String =
    causes().joinToString(" <- ") { it.javaClass.simpleName }

/**
 * Runs one step of the reset, swallowing (and reporting) any failure. The reopen that
 * follows is the real test of whether the remedy worked.
 */
internal inline fun bestEffort(description: String, action: () -> Unit) {
    try {
        action()
    } catch (error: Exception) {
        // For an IOException wrapping a GeneralSecurityException this logs "IOException <-
        // GeneralSecurityException".
        logWarn("Could not $description (${error.causeChain()}); continuing the reset.")
    }
}

/** Logs through the `:core` sink, swallowing any error raised there. */
internal fun logWarn(message: String) = safeLog { SeldaroLogger.w(LOG_TAG, message) }

/**
 * Same swallowing sink as logWarn, at error level; degrade latches, so it reaches this at most
 * once per process.
 */
internal fun logError(message: String) = safeLog { SeldaroLogger.e(LOG_TAG, message) }

/**
 * A diagnostic must never become a failure of its own: a log call here runs on recovery
 * paths whose whole job is to leave this store usable.
 */
private inline fun safeLog(write: () -> Unit) {
    try {
        // Only Exception is swallowed; an Error raised by the logger still propagates.
        write()
    } catch (_: Exception) {
    }
}

private const val LOG_TAG = "SecureStore"
