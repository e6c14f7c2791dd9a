/*
 * Three gate outcomes, from allowed through update recommended to update required.
 */
package com.seldaro.ai

enum class GateResult {
    Allowed,
    UpdateRecommended,
    UpdateRequired,
}
