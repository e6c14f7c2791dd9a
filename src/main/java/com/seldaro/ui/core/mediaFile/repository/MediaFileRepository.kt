/*
 * Holds four pieces of media-file state, each in a private MutableStateFlow exposed read-only
 * through a getter and replaced through an internal emit method. The banner and media-file lists
 * start as empty lists, and the two single values start as a default MediaFile. Null can still be
 * emitted into any of them.
 */
package com.seldaro.ui.core.mediaFile.repository

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MediaFileRepository {

    private val _allBannersState: MutableStateFlow<List<MediaFile?>?> =
        MutableStateFlow(mutableListOf())
    /**
     * The mutable flow is returned typed as StateFlow, so callers outside this class can only
     * observe it.
     */
    fun getAllBanners(): StateFlow<List<MediaFile?>?> {
        return _allBannersState
    }

    private val _selectedBannerBannerState: MutableStateFlow<MediaFile?> =
        MutableStateFlow(MediaFile())
    fun getSelectedBanner(): StateFlow<MediaFile?> {
        return _selectedBannerBannerState
    }

    private val _createMediaFileLiveData: MutableStateFlow<MediaFile?> =
        MutableStateFlow(MediaFile())
    fun getCreateMediaFile(): StateFlow<MediaFile?> {
        return _createMediaFileLiveData
    }

    private val _mediaFilesLiveData: MutableStateFlow<List<MediaFile?>?> = MutableStateFlow(
        mutableListOf()
    )
    fun getMediaFiles(): StateFlow<List<MediaFile?>?> {
        return _mediaFilesLiveData
    }

    /**
     * As with every emit here, the current value is replaced, and collectors are not notified if
     * the new value equals the old one.
     */
    internal suspend fun emitCreateMediaFile(mediaFile: MediaFile?) {
        _createMediaFileLiveData.emit(mediaFile)
    }

    internal suspend fun emitMediaFiles(mediaFiles: List<MediaFile?>?) {
        _mediaFilesLiveData.emit(mediaFiles)
    }

    internal suspend fun emitAllBanners(allBanners: List<MediaFile?>?) {
        _allBannersState.emit(allBanners)
    }

    internal suspend fun emitSelectedBanner(selectedBanner: MediaFile?) {
        _selectedBannerBannerState.emit(selectedBanner)
    }
}
