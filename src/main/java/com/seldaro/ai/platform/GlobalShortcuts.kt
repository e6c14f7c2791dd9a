package com.seldaro.ai.platform

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide keyboard shortcuts the UI reacts to. */
enum class GlobalShortcut {
    CommandPalette,
    GoToCode,
    NewChat,
    OpenProject,
    QuickOpen,
    ToggleTerminal,
    CtrlS,
    Fold,
    Unfold,
}

/** Where platform key handling publishes [GlobalShortcut]s; the UI collects [events]. */
object GlobalShortcuts {
    private val _events = MutableSharedFlow<GlobalShortcut>(extraBufferCapacity = 16)
    val events: SharedFlow<GlobalShortcut> = _events.asSharedFlow()

    @Volatile
    private var commandChordClaim: CommandChordClaim? = null

    /** Drops [claim] if it is still the active command-chord claim. */
    internal fun releaseCommandChord(claim: CommandChordClaim) {
        synchronized(this) {
            if (commandChordClaim === claim) commandChordClaim = null
        }
    }
}
