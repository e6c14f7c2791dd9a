package com.seldaro.storage.database

/**
 * Signals that a storage write was rejected because the available storage quota is exhausted.
 */
class StorageQuotaExceededException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
