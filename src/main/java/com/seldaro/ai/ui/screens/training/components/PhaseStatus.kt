/*
 * Defines four fixed status values, in order: done, current, pending, failed.
 */
package com.seldaro.ai.ui.screens.training.components

enum class PhaseStatus { DONE, CURRENT, PENDING, FAILED }
