package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Mapped badge content: label, status, and icon. */
private data class StatusBadgeData(val text: String, val status: AiStatus, val icon: ImageVector)
