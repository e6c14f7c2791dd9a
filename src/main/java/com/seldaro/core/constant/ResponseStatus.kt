/*
 * Outcome markers whose value strings equal their constant names exactly.
 */
package com.seldaro.core.constant

enum class ResponseStatus(val value: String) {
    SUCCESS("SUCCESS"),
    ERROR("ERROR")
}
