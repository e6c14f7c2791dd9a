/*
 * The three states a knowledge sync can report in KnowledgeSyncState.
 */
package com.seldaro.ai.knowledge

enum class SyncPhase { Idle, Syncing, Error }
