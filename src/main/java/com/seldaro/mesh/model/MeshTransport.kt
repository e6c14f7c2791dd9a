/*
 * Enumerates mesh transports, serialized by lowercase SerialName, so DATACHANNEL is written as
 * "datachannel".
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshTransport {
    @SerialName("relay")
    RELAY,
    @SerialName("datachannel")
    DATACHANNEL,
    @SerialName("cloud")
    CLOUD,
}
