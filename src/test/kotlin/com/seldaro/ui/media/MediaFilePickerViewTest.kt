/*
 * Robolectric test that MediaFilePickerView drops its not-available image once the media file it
 * is given changes from null to a loaded file. The app graph is started and the UI module loaded
 * before the view model is created. The file is held in a mutableStateOf that is read inside
 * setAppContent, so setting it recomposes the view.
 */
package com.seldaro.ui.media

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.seldaro.ai.ui.setAppContent
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.di.uiModule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaFilePickerViewTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aMediaFileThatLoadsAfterTheFirstFrameIsShown() {
        startAppGraph()
        // Loaded before MediaFileViewModel is created, so anything the view model resolves from
        // the UI module is already registered.
        loadKoinModules(uiModule)
        val viewModel = MediaFileViewModel()
        // As ImageView passes it: nothing on the first frame, the loaded file once its lookup answers.
        val mediaFile = mutableStateOf<MediaFile?>(null)
        rule.setAppContent { MediaFilePickerView("m1", null, mediaFile.value, false, viewModel) }
        rule.onNodeWithContentDescription("Image not available").assertExists()

        // Only the placeholder's removal is checked; nothing here requires the URL to load.
        mediaFile.value = MediaFile(featureObjectId = "m1", fileUrl = "http://127.0.0.1:9/m1.png")
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Image not available").assertDoesNotExist()
    }
}
