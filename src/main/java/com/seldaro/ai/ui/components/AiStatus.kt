/*
 * Five status kinds, with no data attached to any.
 */
package com.seldaro.ai.ui.components

enum class AiStatus { Success, Warning, Danger, Info, Neutral }
