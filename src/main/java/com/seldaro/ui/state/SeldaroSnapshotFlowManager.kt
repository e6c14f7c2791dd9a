package com.seldaro.ui.state

/**
 * Tracks screen/feature-scoped snapshot flow owners.
 *
 * Call [scoped] when a feature registers observers; [release] when that scope leaves.
 */
internal object SeldaroSnapshotFlowManager {
    /**
     * The map works as a set. Registering an owner twice keeps one entry, so a single release
     * removes it.
     */
    private val scoped = mutableMapOf<Any, Unit>()

    fun scoped(owner: Any) {
        scoped[owner] = Unit
    }

    fun release(owner: Any) {
        scoped.remove(owner)
    }

    fun reset() {
        scoped.clear()
    }

    fun activeOwners(): Int = scoped.size
}
