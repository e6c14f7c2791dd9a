/*
 * Serving control for platforms that cannot serve the mesh: it never reports serving, always shows
 * a fixed blocked reason, and every control call does nothing.
 */
package com.seldaro.ai.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NoopMeshServingControl : MeshServingControl {
    override val serving: StateFlow<Boolean> = MutableStateFlow(false)
    override val canServe: Boolean = false
    override val blockedReason: StateFlow<String?> =
        MutableStateFlow("Serving the AI Mesh isn't available on this platform.")

    override suspend fun refreshAvailability() = Unit
    override suspend fun enable() = Unit
    override fun disable() = Unit
}
