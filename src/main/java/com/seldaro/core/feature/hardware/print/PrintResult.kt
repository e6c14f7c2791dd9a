/*
 * Print outcomes, each carrying its own name as a serializable string value.
 */
package com.seldaro.core.feature.hardware.print

import kotlinx.serialization.Serializable

@Serializable
enum class PrintResult(val value: String) {
    SUCCESS("SUCCESS"),
    CANCELLED("CANCELLED"),
    ERROR("ERROR"),
    NOT_SUPPORTED("NOT_SUPPORTED"),
}
