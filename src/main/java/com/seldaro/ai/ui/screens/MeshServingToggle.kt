/*
 * Wraps a fixed on/off choice as a suspend CoroutineScope-receiver block, usable as a coroutine
 * builder's body.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.mesh.MeshServingControl
import kotlinx.coroutines.CoroutineScope

private class MeshServingToggle(
    private val enable: Boolean,
    private val meshServing: MeshServingControl,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is ignored; the flag alone picks the call.
        if (enable) meshServing.enable() else meshServing.disable()
    }
}
