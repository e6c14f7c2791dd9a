package com.seldaro.ai.engine.inference

/**
 * Injectable seam exposing the platform inference capability.
 */
interface InferenceCapabilityProvider {
    /**
     * A null block in the report means this build omits that inference mode.
     */
    suspend fun inferenceReport(): InferenceCapability
}
