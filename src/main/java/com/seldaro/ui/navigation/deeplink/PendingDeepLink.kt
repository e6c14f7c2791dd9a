package com.seldaro.ui.navigation.deeplink

import com.seldaro.ui.navigation.browser.WebNavTarget

/**
 * Holds the deep link captured at boot and a target parked until auth completes.
 *
 * Lifecycle:
 *  1. [captureInitial] computes and stores the boot deep-link target, only once.
 *  2. [consumeInitial] pops that target and clears the slot so it is not
 *     applied again.
 *  3. A target that has to wait for authentication is stored via
 *     [parkForAuth] and popped later via [consumePostAuth].
 */
object PendingDeepLink {
    private var captured: Boolean = false
    private var initial: WebNavTarget? = null
    private var postAuth: WebNavTarget? = null

    /**
     * Snapshot the boot target exactly once. Subsequent calls are no-ops, so the
     * value stays stable even if [compute] would return something else later.
     */
    fun captureInitial(compute: () -> WebNavTarget?) {
        // The flag is set before compute runs. A null result still counts as captured, and compute
        // is not retried even if it throws.
        if (captured) return
        captured = true
        initial = compute()
    }

    /**
     * Pop the boot deep-link target. Returns `null` if there was none or if it
     * was already consumed. After this call, the slot is empty.
     */
    fun consumeInitial(): WebNavTarget? {
        val target = initial
        initial = null
        return target
    }

    /**
     * Stash a target deferred until the auth session is verified, to be popped
     * by [consumePostAuth].
     */
    fun parkForAuth(target: WebNavTarget) {
        // This overwrites any earlier parked target, so only the latest one survives.
        postAuth = target
    }

    /** Pop the post-auth parked target. Returns `null` if there was none. */
    fun consumePostAuth(): WebNavTarget? {
        val target = postAuth
        postAuth = null
        return target
    }

    /**
     * Reset all state, including the captured flag.
     */
    fun reset() {
        // Clearing the flag lets the next captureInitial run compute again.
        captured = false
        initial = null
        postAuth = null
    }
}
