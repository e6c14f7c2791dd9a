/*
 * Shows the image of a media file, or a placeholder icon when there is none, and, when editing is
 * allowed, lets the user pick one image from the device and upload it through the view model. A
 * tap launches the picker. Its result callback sends the first picked image's bytes to
 * uploadImageBytes, together with the signed-in user's id and the business id. The upload callback
 * writes the returned file URL into mediaFileURL, which is the state shared between the launcher
 * and the rendering branch. Because that state changes, the view recomposes and shows the new
 * image.
 */
package com.seldaro.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.preat.peekaboo.image.picker.rememberImagePickerLauncher
import com.preat.peekaboo.image.picker.SelectionMode
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The id and businessId parameters feed only the upload call. isEditable decides whether taps open
 * the picker and which placeholder icon is shown.
 */
@Composable
fun MediaFilePickerView(
    id: String?,
    businessId: String?,
    mediaFile: MediaFile?,
    isEditable: Boolean,
    viewModel: MediaFileViewModel,
) {
    // Keyed on mediaFile, so it is seeded again whenever the caller passes a different file (for
    // example once a file loads after a null first pass), and otherwise changes only after an
    // upload. An empty string means no image.
    var mediaFileURL by remember(mediaFile) { mutableStateOf(mediaFile?.fileUrl ?: "") }

    // The picker launcher runs its work in this composition-bound scope, so that work is cancelled
    // when the view leaves composition.
    val scope = rememberCoroutineScope()
    // Single mode still hands back a list. Only its first entry is used, and an empty list does
    // nothing.
    val singleImagePicker = rememberImagePickerLauncher(
        selectionMode = SelectionMode.Single,
        scope = scope,
        onResult = { byteArrayList ->
            byteArrayList.firstOrNull()?.let { byteArray ->
                id.let {
                    // The id is the upload's feature object id. With a null or empty id the picked
                    // bytes are dropped and nothing is uploaded.
                    if (it != null && it.isNotEmpty()) {
                        // The lambda's mediaFile is the upload result, not the parameter. A null
                        // result keeps the previous URL, so a failed upload leaves the shown image
                        // unchanged. A null businessId is sent as an empty string.
                        viewModel.uploadImageBytes(
                            bytes = byteArray,
                            featureObjectId = it,
                            userId = AuthHandler.shared().userId,
                            businessId = businessId ?: ""
                        ) { mediaFile ->
                            mediaFileURL = mediaFile?.fileUrl ?: mediaFileURL
                        }
                    }
                }
            }
        }
    )

    // The whole row is the tap target. In read-only mode the click handler runs but launches
    // nothing.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .clickable(onClick = {
                if (isEditable) {
                    // The picked bytes arrive later in the onResult callback above, not here.
                    singleImagePicker.launch()
                }
            })
            .padding(SeldaroDesignSystem.spacing.none)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // An empty URL selects the placeholder. For example, a null mediaFile seeds "" and
            // shows the icon. Once an upload returns a URL, the next recomposition takes the image
            // branch.
            if (mediaFileURL.isNotEmpty()) {
                AsyncImageView(mediaFileURL)
            } else
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(SeldaroDesignSystem.spacing.none)
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The button's own click does nothing. Picking happens through the row's
                    // clickable or the editable icon's clickable.
                    val onClick = remember(isEditable) {
                        {
                            // The icon itself handles the pick action
                        }
                    }

                    IconButton(
                        onClick = onClick,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight()
                    ) {
                        // Only the editable branch attaches a pick action to the icon.
                        if (isEditable) {
                            // Remembering this lambda per launcher reuses the same instance across
                            // recompositions.
                            val onClick = remember(singleImagePicker) {
                                {
                                    singleImagePicker.launch()
                                }
                            }
                            // The icon fills 60% of the box, and its own clickable opens the
                            // picker directly.
                            Icon(
                                imageVector = Icons.Default.AddCircle,
                                contentDescription = "Add Photo",
                                modifier = Modifier
                                    .fillMaxSize(0.6f)
                                    .clickable(onClick = onClick),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // In the read-only branch the icon has no click handler, so tapping it
                            // starts no pick.
                            Icon(
                                imageVector = Icons.Filled.AddCircle,
                                contentDescription = "Image not available",
                                modifier = Modifier.fillMaxSize(0.6f),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
        }
    }
}
