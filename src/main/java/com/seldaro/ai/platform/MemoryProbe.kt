package com.seldaro.ai.platform

/** Reports total system RAM in bytes (null if indeterminate). */
fun interface MemoryProbe {

    fun totalBytes(): Long?

    companion object {
        /** The host OS's installed RAM — see the top-level `totalSystemMemoryBytes`. */
        val Platform: MemoryProbe = MemoryProbe { totalSystemMemoryBytes() }

        /** Always reports null, e.g. where no device-memory signal is available. */
        val Unavailable: MemoryProbe = MemoryProbe { null }
    }
}
