package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Mapped badge content: label, status, and icon. */
internal data class StatusBadgeData(val text: String, val status: AiStatus, val icon: ImageVector)
