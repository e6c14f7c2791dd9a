/*
 * Names the kinds of mesh signal; each is serialized as its lowercase SerialName, not the constant
 * name.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshSignalKind {
    @SerialName("offer")
    OFFER,
    @SerialName("answer")
    ANSWER,
    @SerialName("ice")
    ICE,
    @SerialName("open")
    OPEN,
    @SerialName("close")
    CLOSE,
}
