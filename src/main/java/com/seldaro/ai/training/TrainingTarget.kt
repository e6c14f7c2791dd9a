package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One training target: a named endpoint a job can dispatch to. The bearer token is not
 * stored here; [credentialKey] names the secret-store entry that holds it.
 */
@Serializable
data class TrainingTarget(
    /** User-facing handle. */
    val name: String,
    /** Base URL, e.g. `http://127.0.0.1:29280`. */
    val endpoint: String,
    @SerialName("credential_key") val credentialKey: String = TrainingTargets.credentialKeyFor(name),
)
