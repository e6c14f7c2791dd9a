/*
 * Shows one media file in MediaFilePickerView, loading it by id through a remembered
 * MediaFileViewModel into local state that the picker reads on each recomposition.
 */
package com.seldaro.ui.component.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.media.MediaFilePickerView
import kotlinx.coroutines.launch

@Composable
fun ImageView(id: String?, businessId: String?, isEditable: Boolean = false) {

    val viewModel = rememberViewModel { MediaFileViewModel() }
    val mediaFile = remember { mutableStateOf<MediaFile?>(null) }

    // Keyed on id, so a changed id reloads; a null or empty id loads nothing.
    LaunchedEffect(id) {
        if (!id.isNullOrEmpty()) {
            viewModel.loadMedia(id) { file ->
                viewModel.scope.launch {
                    // A null file or one without a URL leaves the previous value in place.
                    if (!file?.fileUrl.isNullOrEmpty()) {
                        mediaFile.value = file
                    }
                }
            }
        }
    }

    MediaFilePickerView(id, businessId = businessId, mediaFile = mediaFile.value, isEditable, viewModel)
}
