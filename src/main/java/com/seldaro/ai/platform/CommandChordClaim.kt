/*
 * Holds a handler; release passes this claim to GlobalShortcuts.releaseCommandChord.
 */
package com.seldaro.ai.platform

public class CommandChordClaim internal constructor(
    internal val handler: () -> Unit,
) {
    public fun release() {
        GlobalShortcuts.releaseCommandChord(this)
    }
}
