// Stand-in for the maker's backend server, which can't be had: media uploads. A presign
// (`/api/v1/media/presign`) hands out an upload URL on this server; the PUT to it stores the
// bytes, the confirm (`/api/v1/media/{fileId}/confirm`) commits them, and the file URL serves them back.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.Base64

object ComputeMediaHandlers {
    private const val MEDIA = "/api/v1/media"
    private const val FILES = "/__media/"
    private const val PRESIGN_TTL_MS = 15 * 60_000L

    /** The stand-in's own answer for [c], or null when the path isn't a media one. */
    fun route(c: Call): Resp? {
        val b = c.body
        return when {
            c.path == "$MEDIA/presign" && c.method == "POST" -> {
                val userId = c.user()
                if (b.str("mimeType").isBlank() || b.long("fileSize") <= 0) fail(422, "invalid_file", "A presign needs a mimeType and a positive fileSize")
                val f = create(MEDIA, b + j("userId" to b.str("userId").ifBlank { userId }, "uploadStatus" to "PENDING", "mediaScope" to b.str("scope"),
                    "mediaCategory" to b.str("category"), "expiresAt" to Instant.now().plusMillis(PRESIGN_TTL_MS).toString()))
                val id = f.str("id")
                f.put("fileId", id); f.put("fileName", id); f.put("fileUrl", url(id)); f.put("__sig", newId())
                ok(j("fileId" to id, "uploadUrl" to url(id) + "?sig=" + f.str("__sig"), "mediaUrl" to url(id), "expiresAt" to f.str("expiresAt")), "Presigned")
            }
            c.path.startsWith("$MEDIA/") && c.path.endsWith("/confirm") && c.method == "POST" -> {
                c.user()
                val f = file(c.path.removePrefix("$MEDIA/").removeSuffix("/confirm")) ?: fail(404, "file_not_found", "No such file")
                if (f["__bytes"] == null) fail(409, "not_uploaded", "The file's bytes were not uploaded")
                ok(merge(f, j("uploadStatus" to "CONFIRMED")), "Confirmed")
            }
            else -> null
        }
    }

    /** The upload (PUT, with the presign's signature) and the file itself (GET) are raw bytes. */
    fun streamFor(method: String, path: String): ((HttpExchange) -> Unit)? {
        if (!path.startsWith(FILES)) return null
        val id = path.removePrefix(FILES)
        return when (method) {
            "PUT" -> { ex -> upload(ex, id) }
            "GET" -> { ex -> serve(ex, id) }
            else -> null
        }
    }

    private fun url(id: String) = "http://127.0.0.1:${BackendServer.port}$FILES$id"

    private fun file(id: String): Rec? = Db.byId(MEDIA, id)

    private fun upload(ex: HttpExchange, id: String) {
        val bytes = ex.requestBody.readBytes()
        val sig = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("sig=") }?.removePrefix("sig=")
        val r = synchronized(Db) {
            val f = file(id)
            when {
                f == null || sig != f.str("__sig") -> json(403, j("status" to "ERROR", "code" to "invalid_signature", "message" to "Not a valid upload URL"))
                Instant.parse(f.str("expiresAt")).isBefore(Instant.now()) -> json(403, j("status" to "ERROR", "code" to "expired", "message" to "The upload URL has expired"))
                bytes.size.toLong() != f.long("fileSize") -> json(400, j("status" to "ERROR", "code" to "size_mismatch", "message" to "Expected ${f.long("fileSize")} bytes, got ${bytes.size}"))
                else -> { f.put("__bytes", Base64.getEncoder().encodeToString(bytes)); Resp(200, "") }
            }
        }
        BackendServer.send(ex, r)
    }

    private fun serve(ex: HttpExchange, id: String) {
        val f = synchronized(Db) { file(id)?.takeIf { it.str("uploadStatus") == "CONFIRMED" } }
            ?: return BackendServer.send(ex, json(404, j("status" to "ERROR", "code" to "file_not_found", "message" to "No such file")))
        val bytes = Base64.getDecoder().decode(f.str("__bytes"))
        ex.responseHeaders.set("Content-Type", f.str("mimeType"))
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
