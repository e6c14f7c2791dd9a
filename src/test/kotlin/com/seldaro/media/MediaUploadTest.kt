package com.seldaro.media

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.media.di.mediaModule
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class MediaUploadTest {

    @Test
    fun uploadPresignsPutsTheBytesAndConfirms() {
        val presignBody = CompletableFuture<String>()
        val putBytes = CompletableFuture<ByteArray>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            val reply = when ("${ex.requestMethod} ${ex.requestURI.path}") {
                "POST /api/v1/media/presign" -> {
                    presignBody.complete(body.decodeToString())
                    """{"status":"ok","message":"","payload":{"fileId":"f1","uploadUrl":"$base/r2/f1","mediaUrl":"$base/m/f1","expiresAt":"soon"}}"""
                }
                "PUT /r2/f1" -> "".also { putBytes.complete(body) }
                "POST /api/v1/media/f1/confirm" -> """{"status":"ok","message":"","payload":{"fileId":"f1","fileUrl":"$base/m/f1"}}"""
                else -> null
            }
            val out = reply.orEmpty().encodeToByteArray()
            ex.sendResponseHeaders(if (reply == null) 404 else 200, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        SeldaroClientConfig.appId = "app"
        startKoin { modules(mediaModule, module { single { SeldaroConfig().apply { activeServerAddress = base } } }) }
        try {
            val result = CompletableFuture<UploadResult>()
            MediaHandler.shared().upload(byteArrayOf(1, 2, 3), "image/png", MediaScope.BUSINESS, "e1", MediaCategory.UPLOAD) {
                result.complete(it)
            }

            val success = result.get(20, TimeUnit.SECONDS) as UploadResult.Success
            assertEquals("$base/m/f1", success.mediaFile.fileUrl)
            assertArrayEquals(byteArrayOf(1, 2, 3), putBytes.get())
            assertTrue(presignBody.get().contains("\"fileSize\":3"))
        } finally {
            stopKoin()
            server.stop(0)
        }
    }
}
