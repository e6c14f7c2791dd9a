/*
 * Connects the media-file screens to the repository's state flows, the media network service, the
 * media upload handler and the local media table. Read methods return the repository's StateFlows
 * directly. Load and upload methods call the network with callbacks, save any returned records to
 * the local table, and then pass the result to the caller's completion. Both upload paths call
 * startLoading before the request and stopLoading when it returns. Only retrieveForUser writes
 * back into the repository, emitting fetched records as the banner list inside the view model's
 * coroutine scope.
 */
package com.seldaro.ui.core.mediaFile.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.feature.mediaFile.network.MediaFileRetrieveRequest
import com.seldaro.core.feature.mediaFile.network.MediaFileUploadRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.storage.table.media_file.MediaFileDatabaseTable
import com.seldaro.ui.core.mediaFile.handler.MediaFileHandler
import com.seldaro.ui.core.mediaFile.network.MediaFileNetwork
import com.seldaro.ui.core.mediaFile.repository.MediaFileRepository
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MediaFileViewModel(
    private val repository: MediaFileRepository = MediaFileHandler.shared().repository,
) : AppViewModel() {

    private val _selectedBannerMediaFile = MutableStateFlow(MediaFile())

    fun getAllData(): StateFlow<List<MediaFile?>?> {
        return repository.getAllBanners()
    }

    fun getSelectedBannerData(): StateFlow<MediaFile?> {
        return repository.getSelectedBanner()
    }
    fun getCreateMediaFile(): StateFlow<MediaFile?> {
        return repository.getCreateMediaFile()
    }
    fun getMediaFiles(): StateFlow<List<MediaFile?>?> {
        return repository.getMediaFiles()
    }

    /**
     * Fetches by feature object id with an empty business id. A null or empty payload gives the
     * caller an empty list and stores nothing.
     */
    fun loadFor(featureObjectId: String, completion: (List<MediaFile>) -> Unit) {
        val request = MediaFileRetrieveRequest(
            businessId = "",
            featureObjectId = featureObjectId,
        )
        MediaFileNetwork.shared().retrieve(request) { response ->
            val payload = response?.payload
            if (payload.isNullOrEmpty()) {
                completion(emptyList())
            } else {
                // The insert callback is empty, so completion runs straight away without waiting
                // for the local write to finish.
                MediaFileDatabaseTable().insert(response.payload) {}
                completion(response.payload)
            }
        }
    }

    val mediaFile: StateFlow<MediaFile> get() = _selectedBannerMediaFile

    /**
     * Checks the local table first and goes to the network through retrieveFor only when no record
     * is found.
     */
    fun loadMedia(id: String, completion: (MediaFile?) -> Unit) {
        MediaFileDatabaseTable().find(id) { media ->
            if (media != null) {
                completion(media)
            } else {
                retrieveFor(id, completion)
            }
        }
    }

    /**
     * Reads the banner snapshot held at call time. A later matching entry with a non-empty fileUrl
     * overwrites an earlier one, so the last match wins: for urls "a", "", "b" the result is "b".
     * It returns "" when nothing matches or the list is null.
     */
    fun find(featureObjectId: String): String {
        var image = ""
        getAllData().value.orEmpty().forEach { config ->
            if (config != null && config.featureObjectId == featureObjectId) {
                if (config.fileUrl.isNotEmpty()) {
                    image = config.fileUrl
                }
            }
        }
        return image
    }

    fun uploadImage(
        fileString: String,
        featureObjectId: String,
        userId: String,
        businessId: String,
        completion: (MediaFile?) -> Unit = {},
    ) {
        // Blank input returns without calling completion, whereas uploadImageBytes reports null
        // for empty bytes.
        if (fileString.isBlank()) return

        // Epoch seconds serve as both uniqueId and the file-name suffix, so featureObjectId "x" at
        // second 42 gives "x_42.png". Two uploads for the same object in the same second get the
        // same name.
        val createdAt = Clock.System.now().epochSeconds
        val fileName = "${featureObjectId}_$createdAt.png"

        startLoading()

        val request = MediaFileUploadRequest(
            uniqueId = createdAt,
            userId = userId,
            businessId = businessId,
            featureObjectId = featureObjectId,
            FileName = fileName,
            File = fileString,
        )

        MediaFileNetwork.shared().upload(request) { response ->
            stopLoading()
            // Success needs a non-empty id, and completion waits until the local insert finishes.
            if (response?.payload?.id?.isNotEmpty() == true) {
                MediaFileDatabaseTable().insert(response.payload) {
                    completion(response.payload)
                }
            } else {
                completion(null)
            }
        }
    }

    fun uploadImageBytes(
        bytes: ByteArray,
        featureObjectId: String,
        userId: String,
        businessId: String,
        mimeType: String = "image/jpeg",
        completion: (MediaFile?) -> Unit = {},
    ) {
        if (bytes.isEmpty()) {
            completion(null)
            return
        }
        startLoading()
        // A non-empty business id selects business scope and is used as the entity id. Otherwise
        // user scope applies and the user id is the entity.
        val scope = if (businessId.isNotEmpty()) MediaScope.BUSINESS else MediaScope.USER
        MediaHandler.shared().upload(
            bytes = bytes,
            mimeType = mimeType,
            scope = scope,
            entityId = businessId.ifEmpty { userId },
            category = MediaCategory.UPLOAD,
            featureObjectId = featureObjectId,
            userId = userId,
            businessId = businessId,
        ) { result ->
            stopLoading()
            when (result) {
                is UploadResult.Success -> {
                    MediaFileDatabaseTable().insert(result.mediaFile) {
                        completion(result.mediaFile)
                    }
                }
                is UploadResult.Error -> {
                    // Failures are logged, and the caller gets null.
                    SeldaroLogger.e("MediaFileViewModel", "uploadImageBytes failed: ${result.message}")
                    completion(null)
                }
            }
        }
    }

    /**
     * Treats id as a feature object id and returns only the first fetched record. The local insert
     * runs after completion and receives the payload even when it is null.
     */
    private fun retrieveFor(id: String, completion: (MediaFile?) -> Unit = {}) {
        val request = MediaFileRetrieveRequest(
            businessId = "",
            featureObjectId = id,
        )
        MediaFileNetwork.shared().retrieve(request) { response ->
            val payload = response?.payload
            if (payload.isNullOrEmpty()) {
                completion(null)
            } else {
                completion(payload.first())
            }
            MediaFileDatabaseTable().insert(response?.payload) {}
        }
    }

    /**
     * An empty business id returns without calling completion. Otherwise completion runs only
     * after the fetched records are inserted locally.
     */
    fun retrieve(
        businessId: String,
        completion: () -> Unit = {},
    ) {
        if (businessId.isEmpty()) {
            return
        }
        val request = MediaFileRetrieveRequest(
            businessId = businessId,
        )
        MediaFileNetwork.shared().retrieve(request) { response ->
            MediaFileDatabaseTable().insert(response?.payload) {
                completion()
            }
        }
    }

    /**
     * Has no empty-id guard and no completion. The fetched records are only written to the local
     * table.
     */
    fun retrieveForBusiness(id: String) {
        val request = MediaFileRetrieveRequest(
            businessId = id,
        )
        MediaFileNetwork.shared().retrieve(request) { response ->
            MediaFileDatabaseTable().insert(response?.payload) {}
        }
    }

    /**
     * An empty business id returns without calling completion. A null or empty payload calls
     * completion without touching the repository. Otherwise the payload replaces the banner list,
     * completion runs after the emit, and nothing is stored locally.
     */
    fun retrieveForUser(
        businessId: String,
        completion: () -> Unit = {},
    ) {
        if (businessId.isEmpty()) {
            return
        }
        val request = MediaFileRetrieveRequest(
            businessId = businessId,
        )
        MediaFileNetwork.shared().retrieve(request) { response ->
            val payload = response?.payload
            if (payload.isNullOrEmpty()) {
                completion()
            } else {
                scope.launch {
                    repository.emitAllBanners(payload)
                    completion()
                }
            }
        }
    }

}
