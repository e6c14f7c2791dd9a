package com.seldaro.media

import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.media.di.mediaModule
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.media.network.MediaNetwork
import com.seldaro.storage.store.UserDefaults
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/** A signed-in user's file goes up through the SDK's MediaHandler (the media module handed in at start) and comes back from its URL. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {

    @Test
    fun uploadPresignsPutsTheBytesConfirmsAndTheFileUrlServesThem() {
        UserDefaults.setSettingsForTesting(PropertiesSettings(Properties())) // a fresh install's settings, not an earlier run's
        AndroidAppContext.set(RuntimeEnvironment.getApplication())
        val server = "http://127.0.0.1:${BackendServer.start(port = 0)}"
        initSeldaroSdk(AppStartupConfig(platformType = PlatformType.Android, environment = Environment.prod, serverUrl = server), listOf(mediaModule))
        startShellGraph()
        signedInUserWithWorkspace("di@example.com")
        val bytes = byteArrayOf(1, 2, 3, 0, -1)

        val result = CompletableFuture<UploadResult>()
        MediaHandler.shared().upload(bytes, "image/png", MediaScope.USER, "u1", MediaCategory.UPLOAD) { result.complete(it) }

        val outcome = result.get(20, TimeUnit.SECONDS)
        val file = (outcome as? UploadResult.Success)?.mediaFile ?: throw AssertionError(outcome.toString())
        assertEquals("image/png", file.mimeType)
        assertArrayEquals(bytes, URI(file.fileUrl).toURL().readBytes())
        // The Result form of the confirm reads the same reply.
        assertEquals(file.fileUrl, runBlocking { MediaNetwork.shared().confirmAsync(file.fileId!!) }.getOrThrow().fileUrl)
    }
}
