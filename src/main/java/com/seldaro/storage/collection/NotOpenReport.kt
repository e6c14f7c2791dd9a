package com.seldaro.storage.collection

/** Returns true only the first time it is asked in this process. */
internal object NotOpenReport {
    private var reported = false
    private val lock = Any()

    /**
     * The lock makes the check and the set one step, so two threads can never both get true.
     */
    fun firstTime(): Boolean = synchronized(lock) {
        if (reported) false else {
            reported = true
            true
        }
    }
}
