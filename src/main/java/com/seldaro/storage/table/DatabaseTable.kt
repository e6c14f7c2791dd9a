/*
 * Base for the table classes, supplying a coroutine scope on the storage dispatcher and the shared
 * JSON instance.
 */
package com.seldaro.storage.table

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.storage.database.storageDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

open class DatabaseTable {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings.
     */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + storageDispatcher +
            SeldaroScope.loggingExceptionHandler(this::class.simpleName ?: "DatabaseTable"),
    )
    val jsonDecoder: Json = AppJson.json
}
