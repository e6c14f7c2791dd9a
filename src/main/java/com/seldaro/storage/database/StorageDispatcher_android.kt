package com.seldaro.storage.database

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Single serial IO lane for storage (see [StorageDispatcher] expect). */
internal val storageDispatcher: CoroutineDispatcher =
    Dispatchers.IO.limitedParallelism(1)
