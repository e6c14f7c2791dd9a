/*
 * Gets a MediaFileHandler and its repository from SeldaroKoin, and holds an optional callback for
 * new MediaFile values.
 */
package com.seldaro.ui.core.mediaFile.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.handler.DomainHandler
import com.seldaro.ui.core.mediaFile.repository.MediaFileRepository
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel

class MediaFileHandler : DomainHandler<MediaFileViewModel> (
) {
    
    /**
     * Resolved at construction, so SeldaroKoin must provide a repository before the handler is
     * built.
     */
    val repository: MediaFileRepository = SeldaroKoin.get()
    
    /**
     * Stays null until a caller assigns it, so invoke it null-safely.
     */
    var onCreateNew: ((MediaFile) -> Unit)? = null

    companion object {
        fun shared(): MediaFileHandler {
            return SeldaroKoin.get()
        }
    }

}
