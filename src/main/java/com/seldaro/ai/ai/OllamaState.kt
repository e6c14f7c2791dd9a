/*
 * Four states in declaration order, from unknown through installed to running.
 */
package com.seldaro.ai.ai

enum class OllamaState {
    UNKNOWN,
    NOT_INSTALLED,
    INSTALLED_NOT_RUNNING,
    RUNNING
}
