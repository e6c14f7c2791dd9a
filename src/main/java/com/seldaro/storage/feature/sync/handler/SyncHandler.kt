/*
 * Contract for turning one SyncEvent into a SyncResult, suspending as needed.
 */
package com.seldaro.storage.feature.sync.handler

import com.seldaro.core.feature.sync.model.SyncEvent

interface SyncHandler {
    suspend fun handle(event: SyncEvent): SyncResult
}
