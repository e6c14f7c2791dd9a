/*
 * Names the platforms a mesh node may run on, each serialized under a lowercase snake-case name
 * such as "desktop_jvm".
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshPlatform {
    @SerialName("desktop_jvm") DESKTOP_JVM,
    @SerialName("android")     ANDROID,
    @SerialName("ios")         IOS,
    @SerialName("web")         WEB,
    @SerialName("unknown")     UNKNOWN,
}
