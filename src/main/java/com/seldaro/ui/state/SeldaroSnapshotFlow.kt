package com.seldaro.ui.state

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.Flow

/** Seldaro entry point for Snapshot → Flow via [snapshotFlow]. */
fun <T> seldaroSnapshotFlow(block: () -> T): Flow<T> = snapshotFlow(block)
