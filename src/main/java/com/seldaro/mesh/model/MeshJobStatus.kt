/*
 * Job states serialized as lowercase strings, so DONE reads and writes as "done"; a name missing
 * from this list fails decoding.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class MeshJobStatus {
    @SerialName("queued") QUEUED,
    @SerialName("assigned") ASSIGNED,
    @SerialName("streaming") STREAMING,
    @SerialName("done") DONE,
    @SerialName("failed") FAILED,
    @SerialName("timeout") TIMEOUT,
}
