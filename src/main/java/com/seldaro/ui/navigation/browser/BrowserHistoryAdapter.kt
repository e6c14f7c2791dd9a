package com.seldaro.ui.navigation.browser

/**
 * Thin wrapper over `window.history` + `window.location`.
 */
public interface BrowserHistoryAdapter {
    /** Current pathname, e.g. `/shop/products/42`. */
    public fun pathname(): String

    /** Current fragment, or null if absent. */
    public fun hash(): String?

    /** `history.state` as a stable string, or null. */
    public fun state(): String?

    /** Replace the current history entry with [url] (null = keep URL, state only). */
    public fun replaceState(state: String, url: String?)

    /** Push a new entry with [url]. */
    public fun pushState(state: String, url: String?)
}
