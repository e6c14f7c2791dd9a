package com.seldaro.mesh

import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshCapabilities
import kotlinx.coroutines.flow.Flow

/**
 * Abstract bridge to the on-device inference engine, supplied by the host app.
 */
interface LocalEngineBridge {
    /** Capabilities this device's local engine reports for routing. */
    fun capabilities(): MeshCapabilities

    /** Models currently available on this device's local engine. */
    suspend fun availableModels(): List<String>

    /** Stream a job's execution as a flow of output chunks. */
    fun infer(request: InferenceRequestEnvelope): Flow<InferenceChunkEnvelope>
}
