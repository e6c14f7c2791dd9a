/*
 * Tracks bytes sent so far against an optional total byte count.
 */
package com.seldaro.printing.api

data class Progress(
    val bytesSent: Long,
    val totalBytes: Long?,
)
