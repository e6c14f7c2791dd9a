package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

/**
 * Actions accepted by the program search endpoint; serialized by constant name.
 */
@Serializable
enum class ProgramApiAction {
    LIST
}
