package com.seldaro.media

import com.seldaro.core.feature.mediaFile.model.MediaFile

/**
 * Outcome of a [MediaHandler.upload] call, delivered to its `onResult` callback.
 */
sealed class UploadResult {
    /** Upload completed and confirmed: carries the [MediaFile] returned by the server. */
    data class Success(val mediaFile: MediaFile) : UploadResult()
    /** Upload failed at any step (validation, presign, R2 PUT, or confirm). */
    data class Error(val message: String, val cause: Throwable? = null) : UploadResult()
}
