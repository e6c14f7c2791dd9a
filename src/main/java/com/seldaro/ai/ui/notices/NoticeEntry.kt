package com.seldaro.ai.ui.notices

/**
 * One bundled component listed on the notices screen, with its version,
 * license and project URL.
 */
data class NoticeEntry(
    val name: String,
    val version: String = "",
    val license: String = "",
    val url: String = "",
)
