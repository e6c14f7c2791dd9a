/*
 * Lists three node states, each serialized under a lowercase name such as "online".
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshNodeStatus {
    @SerialName("online")  ONLINE,
    @SerialName("busy")    BUSY,
    @SerialName("offline") OFFLINE,
}
