package com.seldaro.ai.mesh

import kotlinx.coroutines.flow.StateFlow

/** Control surface for serving the mesh from this platform. */
interface MeshServingControl {
    /**
     * serving and blockedReason can be observed; canServe is a plain value with no change
     * notification.
     */
    val serving: StateFlow<Boolean>
    val canServe: Boolean
    val blockedReason: StateFlow<String?>

    suspend fun refreshAvailability()
    suspend fun enable()
    fun disable()
}
