package com.seldaro.ui.notices

/**
 * A single open-source license entry.
 */
data class NoticeEntry(
    val name: String,
    val version: String = "",
    val license: String = "",
    val url: String = "",
)
