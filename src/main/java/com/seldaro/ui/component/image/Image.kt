/*
 * Resolves a media id to a file URL through MediaFileViewModel.loadMedia and shows it with
 * AsyncImageView. Each content overload keeps the URL in remembered state that starts empty, so
 * the view first renders with an empty URL and recomposes once a non-empty fileUrl arrives. The
 * second overload asks for the alternate id only when the first lookup gives no URL.
 */
package com.seldaro.ui.component.image

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import kotlinx.coroutines.launch

class Image {
    @Composable
    fun content(
        id: String,
        onFail: () -> Unit = {}
    ) {
        val mediaViewModel = rememberViewModel { MediaFileViewModel() }
        // A null or empty fileUrl leaves this value unchanged, so after an id change the previous
        // image stays until a new URL is found.
        var imageUrl by remember { mutableStateOf("") }

        LaunchedEffect(id) {
            mediaViewModel.loadMedia(id) { mediaFile ->
                mediaViewModel.scope.launch {
                    val url = mediaFile?.fileUrl
                    if (!url.isNullOrEmpty()) {
                        imageUrl = url
                    }
                }
            }
        }

        AsyncImageView(imageUrl)
    }

    @Composable
    fun content(
        id: String,
        alternate: String,
        onFail: () -> Unit = {}
    ) {
        val mediaViewModel = rememberViewModel { MediaFileViewModel() }
        var imageUrl by remember { mutableStateOf("") }

        // Keyed on both ids, so changing either restarts the whole lookup chain.
        LaunchedEffect(id, alternate) {
            mediaViewModel.loadMedia(id) { mediaFile ->
                val url = mediaFile?.fileUrl
                if (!url.isNullOrEmpty()) {
                    mediaViewModel.scope.launch {
                        imageUrl = url
                    }
                } else {
                    // Try alternate
                    mediaViewModel.loadMedia(alternate) { altFile ->
                        mediaViewModel.scope.launch {
                            val altUrl = altFile?.fileUrl
                            if (!altUrl.isNullOrEmpty()) {
                                imageUrl = altUrl
                            }
                        }
                    }
                }
            }
        }

        AsyncImageView(imageUrl)
    }
}
