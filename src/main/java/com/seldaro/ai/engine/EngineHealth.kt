/*
 * Three health states whose ordinals follow declaration order: Unknown 0, Healthy 1, Stale 2.
 */
package com.seldaro.ai.engine

enum class EngineHealth {
    Unknown,
    Healthy,
    Stale,
}
