/*
 * Lists the controller modes; each one serializes to the same lowercase string that it also holds
 * in its wire property.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ControllerMode(val wire: String) {
    @SerialName("owner") OWNER("owner"),

    @SerialName("observer") OBSERVER("observer"),

    @SerialName("foreground") FOREGROUND("foreground"),

    @SerialName("remote") REMOTE("remote"),

    @SerialName("unavailable") UNAVAILABLE("unavailable"),
}
