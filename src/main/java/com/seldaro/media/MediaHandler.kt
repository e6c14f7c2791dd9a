package com.seldaro.media

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.media.network.MediaNetwork
import com.seldaro.media.network.PresignRequest
import com.seldaro.media.network.PresignResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.mp.KoinPlatform

/**
 * Orchestrates the three-step R2 upload lifecycle:
 *
 * 1. **Presign** — requests a presigned upload URL for the file from the backend.
 *
 * 2. **R2 PUT** — uploads the raw bytes to the presigned URL.
 *
 * 3. **Confirm** — asks the backend to confirm the uploaded file and returns the resulting MediaFile.
 *
 * **Resource limits (enforced client-side before presign):**
 * | Type        | Max size |
 * |-------------|----------|
 * | Image       | 20 MB    |
 * | Video       | 50 MB    |
 * | Audio       | 50 MB    |
 * | Doc (PDF)   | 50 MB    |
 *
 * **Allowed MIME types:**
 * `image/jpeg`, `image/png`, `image/gif`, `image/webp`, `image/svg+xml`,
 * `image/avif`, `image/heic`, `image/heif`, `video/mp4`, `video/webm`,
 * `video/ogg`, `video/quicktime`, `audio/mpeg`, `audio/ogg`, `audio/wav`,
 * `audio/webm`, `audio/aac`, `application/pdf`
 *
 * The network steps run on [Dispatchers.Default]; validation errors are reported synchronously.
 */
class MediaHandler {

    companion object {
        private const val TAG = "MediaHandler"

        /**
         * This resolves through Koin on every call, so MediaHandler must be registered before the
         * first call.
         */
        fun shared(): MediaHandler = KoinPlatform.getKoin().get<MediaHandler>()

        private val ALLOWED_MIME_TYPES = setOf(
            "image/jpeg", "image/png", "image/gif", "image/webp",
            "image/svg+xml", "image/avif", "image/heic", "image/heif",
            "video/mp4", "video/webm", "video/ogg", "video/quicktime",
            "audio/mpeg", "audio/ogg", "audio/wav", "audio/webm", "audio/aac",
            "application/pdf",
        )

        /**
         * The L suffix keeps the product in Long. 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        private const val IMAGE_MAX_BYTES = 20L * 1024 * 1024   // 20 MB
        private const val VIDEO_MAX_BYTES = 50L * 1024 * 1024   // 50 MB
        private const val AUDIO_MAX_BYTES = 50L * 1024 * 1024   // 50 MB
        private const val DOC_MAX_BYTES   = 50L * 1024 * 1024   // 50 MB
    }

    /**
     * SupervisorJob keeps one failing upload from cancelling others in flight. An exception
     * escaping a launched upload is logged by the handler, and that upload's onResult is not
     * called.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    fun upload(
        bytes: ByteArray,
        mimeType: String,
        scope: MediaScope,
        entityId: String,
        category: MediaCategory,
        featureObjectId: String = "",
        userId: String = "",
        businessId: String = "",
        onResult: (UploadResult) -> Unit,
    ) {
        // ── 1. Client-side validation ──────────────────────────────────────────
        if (mimeType !in ALLOWED_MIME_TYPES) {
            onResult(UploadResult.Error("Unsupported file type: $mimeType")); return
        }
        // The type check runs first, so an empty file with an unsupported type reports the type
        // error.
        if (bytes.isEmpty()) {
            onResult(UploadResult.Error("File is empty")); return
        }
        // The MIME type is already in ALLOWED_MIME_TYPES here, so the else branch only ever
        // receives application/pdf.
        val maxBytes = when {
            mimeType.startsWith("image/") -> IMAGE_MAX_BYTES
            mimeType.startsWith("video/") -> VIDEO_MAX_BYTES
            mimeType.startsWith("audio/") -> AUDIO_MAX_BYTES
            else                          -> DOC_MAX_BYTES
        }
        // The limit is inclusive. For an image, 20,971,520 bytes passes and 20,971,521 is
        // rejected.
        if (bytes.size.toLong() > maxBytes) {
            onResult(UploadResult.Error("File too large: ${bytes.size} bytes (max $maxBytes)")); return
        }

        // The `this.` is required because the `scope: MediaScope` parameter shadows the coroutine
        // scope property. Validation errors above reach onResult on the caller's thread; every
        // later result arrives on a Dispatchers.Default thread.
        this.scope.launch {
            val network = MediaNetwork.shared()

            // ── 2. Presign — get a signed R2 PUT URL from the backend ──────────
            val presignRes = awaitCallback<PresignResponse?> { cb ->
                network.presign(PresignRequest(
                    scope          = scope.prefix,
                    entityId       = entityId,
                    category       = category.key,
                    mimeType       = mimeType,
                    fileSize       = bytes.size.toLong(),
                    featureObjectId = featureObjectId,
                    userId         = userId,
                    businessId     = businessId,
                ), cb)
            }
            // A null response and a null payload both end here, and no PUT or confirm is
            // attempted.
            val presign = presignRes?.payload
                ?: run { onResult(UploadResult.Error("Failed to obtain presigned URL — check auth token")); return@launch }

            SeldaroLogger.d(TAG, "Presign OK fileId=${presign.fileId}")

            // ── 3. R2 PUT — push bytes to the presigned URL ────────────────────
            val uploaded = network.uploadToR2(presign.uploadUrl, bytes, mimeType)
            if (!uploaded) {
                onResult(UploadResult.Error("R2 upload failed after retries for fileId=${presign.fileId}"))
                return@launch
            }

            SeldaroLogger.d(TAG, "R2 PUT OK fileId=${presign.fileId}")

            // ── 4. Confirm — notify the backend the bytes are in R2 ────────────
            val mediaFile = awaitCallback<com.seldaro.core.feature.mediaFile.model.MediaFile?> { cb ->
                network.confirm(presign.fileId, cb)
            }
            // A null result means the bytes were already PUT, but the file is reported as an
            // error.
            if (mediaFile != null) {
                SeldaroLogger.d(TAG, "Confirm OK fileUrl=${mediaFile.fileUrl}")
                onResult(UploadResult.Success(mediaFile))
            } else {
                SeldaroLogger.w(TAG, "Confirm call failed; upload not committed for fileId=${presign.fileId}")
                onResult(UploadResult.Error("Upload not confirmed — bytes reached R2 but server confirm failed for fileId=${presign.fileId}"))
            }
        }
    }
}

/** Bridges a callback-based API into a suspend function. */
private suspend fun <T> awaitCallback(block: (callback: (T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        block { result -> cont.resume(result) }
    }
