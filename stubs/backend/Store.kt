// Stand-in for the maker's backend server, which can't be had: the in-memory store, the JSON
// helpers and the one generic CRUD handler that most `/api/...` endpoints share.
package stubs.backend

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** One stored record; keys starting with "__" are the stand-in's own and never sent. */
typealias Rec = MutableMap<String, JsonElement>

/** An error reply: HTTP [code] with `{status: "ERROR", code, message}`. */
class HttpError(val code: Int, val errorCode: String, override val message: String) : RuntimeException(message)

fun fail(code: Int, errorCode: String, message: String): Nothing = throw HttpError(code, errorCode, message)

/** A reply: HTTP status, body and content type. */
class Resp(val code: Int, val body: String, val type: String = "application/json")

fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.filter { !it.key.toString().startsWith("__") }
        .associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

fun j(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to it.second.toJson() })

fun json(code: Int, body: Any?) = Resp(code, body.toJson().toString())

/** `{status: "SUCCESS", message, payload, ...extra}` with HTTP 200. */
fun ok(payload: Any?, message: String = "OK", vararg extra: Pair<String, Any?>) =
    json(200, j("status" to "SUCCESS", "message" to message, "payload" to payload, *extra))

fun Map<String, JsonElement>.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
fun Map<String, JsonElement>.long(k: String): Long =
    (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L
fun Map<String, JsonElement>.dbl(k: String): Double = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
fun Map<String, JsonElement>.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun Map<String, JsonElement>.obj(k: String): JsonObject = this[k] as? JsonObject ?: JsonObject(emptyMap())
fun Map<String, JsonElement>.arr(k: String): List<JsonElement> = this[k] as? JsonArray ?: emptyList()
fun Rec.put(k: String, v: Any?) { this[k] = v.toJson() }

fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
fun newId(): String = UUID.randomUUID().toString()

fun isIdKey(k: String) = k == "id" || k == "_id" || k.endsWith("Id")

/** Everything the stand-in keeps; all access happens while holding the lock on this object. */
object Db {
    val colls = HashMap<String, MutableList<Rec>>()
    val docs = HashMap<String, JsonElement>()

    fun coll(name: String): MutableList<Rec> = colls.getOrPut(name) { mutableListOf() }
    fun live(name: String): List<Rec> = coll(name).filter { !it.deleted() }
    fun byId(name: String, id: String): Rec? = if (id.isBlank()) null else live(name).firstOrNull { it.str("id") == id }
    fun clear() { colls.clear(); docs.clear() }
}

fun Rec.deleted(): Boolean = str("isDeleted").let { it == "1" || it == "true" }

/** Compute-style collections (`.../schedules`) also carry their own id key (`scheduleId`). */
fun idKeyOf(coll: String): String? {
    val last = coll.substringAfterLast('/')
    if (last.isEmpty() || last != last.lowercase() || !last.endsWith("s") || last == "api") return null
    val parts = last.dropLast(1).split('-', '_')
    return parts.first() + parts.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Id"
}

/** Stores [body] as a record of [coll] with an id and timestamps; an existing id is merged. */
fun create(coll: String, body: Map<String, JsonElement>): Rec {
    val key = idKeyOf(coll)
    val id = body.str("id").ifBlank { body.str("_id") }.ifBlank { key?.let { body.str(it) }.orEmpty() }.ifBlank { newId() }
    Db.byId(coll, id)?.let { return merge(it, body) }
    val now = nowIso()
    val rec: Rec = LinkedHashMap(body)
    rec.put("id", id); rec.put("_id", id)
    if (key != null && rec.str(key).isBlank()) rec.put(key, id)
    if (rec["createdAt"] == null) rec.put("createdAt", now)
    if (rec["updatedAt"] == null || (rec["updatedAt"] as? JsonPrimitive)?.isString == true) rec.put("updatedAt", now)
    rec.put("v", 0)
    Db.coll(coll).add(rec)
    return rec
}

/** Merges [body] into [rec]: ids and createdAt stay, `v` and updatedAt move on. */
fun merge(rec: Rec, body: Map<String, JsonElement>): Rec {
    for ((k, v) in body) if (k != "id" && k != "_id" && k != "createdAt" && !k.startsWith("__")) rec[k] = v
    rec.put("v", rec.long("v") + 1)
    if ((rec["updatedAt"] as? JsonPrimitive)?.isString != false) rec.put("updatedAt", nowIso())
    return rec
}

fun markDeleted(rec: Rec) {
    rec.put("isDeleted", if (rec.bool("isDeleted") != null) true else 1)
    rec.put("updatedAt", nowIso())
}

/** `{giftCard: {...}}` or `{programId, program: {...}}` → the inner record (plus the ids beside it). */
fun unwrap(body: JsonObject): JsonObject {
    val objs = body.filterValues { it is JsonObject }
    if (objs.size != 1 || body.keys.any { it !in objs && !isIdKey(it) }) return body
    return JsonObject(body.filterKeys { it !in objs } + (objs.values.first() as JsonObject))
}

/** The stored record an update/delete/get names: the first id value of the request that is a record's id. */
fun target(coll: String, body: JsonObject): Rec? {
    val ids = body.filter { isIdKey(it.key) }.entries.sortedBy { if (it.key.endsWith("Id")) 0 else 1 }
    return ids.firstNotNullOfOrNull { Db.byId(coll, it.value.let { v -> (v as? JsonPrimitive)?.contentOrNull.orEmpty() }) }
}

private val FILTER_KEYS = setOf("status", "type", "category", "kind", "source")

/** The request's non-blank ids (and a few plain filters) must match the record's own fields. */
fun matches(rec: Rec, body: Map<String, JsonElement>): Boolean = body.all { (k, v) ->
    val value = (v as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    when {
        value.isBlank() || !(isIdKey(k) || k in FILTER_KEYS) -> true
        k == "id" || k == "_id" -> rec.str("id") == value
        rec.containsKey(k) -> rec.str(k) == value
        else -> true
    }
}

/** A page of [items]: `page` counts from 1 (0 is read as 1), `limit`/`pageSize` 0 or absent = all. */
fun page(items: List<Any?>, body: Map<String, JsonElement>, message: String = "OK"): Resp {
    val limit = body.long("limit").takeIf { it > 0 } ?: body.long("pageSize").takeIf { it > 0 } ?: 0L
    val pageNo = maxOf(body.long("page"), 1L)
    val slice = if (limit == 0L) items else items.drop(((pageNo - 1) * limit).toInt()).take(limit.toInt())
    return ok(
        slice, message,
        "page" to (if (body.containsKey("page")) body.long("page") else 1L),
        "limit" to (if (limit == 0L) items.size.toLong() else limit),
        "total" to items.size,
        "hasMore" to (limit > 0 && pageNo * limit < items.size),
    )
}

private enum class Verb { CREATE, LIST, SINGLE, UPDATE, DELETE, OTHER }

private val VERBS = mapOf(
    Verb.CREATE to setOf("create", "add", "setup", "save", "register", "subscribe", "generate", "onboard", "enroll", "upload", "import", "bulk", "insert"),
    Verb.LIST to setOf("retrieve", "list", "find", "search", "fetch", "nearby", "history", "all", "logs", "ledger"),
    Verb.UPDATE to setOf("update", "edit", "set", "patch", "upsert", "rename", "toggle", "mark", "change", "assign"),
    Verb.DELETE to setOf("delete", "remove", "unsubscribe", "destroy", "purge"),
)
private val SINGLE_WORDS = setOf("single", "get", "detail", "details")

/** Verbs that only move a record's status. */
private val STATUS_VERBS = mapOf(
    "pause" to "PAUSED", "resume" to "ACTIVE", "cancel" to "CANCELLED", "drain" to "DRAINING",
    "disable" to "DISABLED", "enable" to "ACTIVE", "activate" to "ACTIVE", "deactivate" to "INACTIVE",
    "approve" to "APPROVED", "reject" to "REJECTED", "revoke" to "REVOKED", "complete" to "COMPLETED",
    "confirm" to "CONFIRMED", "decline" to "DECLINED", "receive" to "RECEIVED", "send" to "SENT",
    "close" to "CLOSED", "archive" to "ARCHIVED", "blacklist" to "BLACKLISTED",
)

/** The one handler for `POST <collection>/<action>`: CREATE stores, RETRIEVE/list pages, UPDATE merges, DELETE marks. */
fun crud(coll: String, action: String, body: JsonObject): Resp {
    val words = action.lowercase().split('_', '-', '.', '/').filter { it.isNotEmpty() }
    val verb = if (words.any { it in SINGLE_WORDS }) Verb.SINGLE
    else words.firstNotNullOfOrNull { w -> VERBS.entries.firstOrNull { w in it.value }?.key } ?: Verb.OTHER
    return when (verb) {
        Verb.CREATE -> ok(create(coll, unwrap(body)), "Created")
        Verb.LIST -> page(Db.live(coll).filter { matches(it, body) }, body)
        Verb.SINGLE -> ok(target(coll, body) ?: Db.live(coll).firstOrNull { matches(it, body) && body.keys.any(::isIdKey) }
            ?: fail(404, "not_found", "No record matches $action"))
        Verb.UPDATE -> ok(merge(target(coll, body) ?: target(coll, unwrap(body)) ?: fail(404, "not_found", "Nothing to update"), unwrap(body)), "Updated")
        Verb.DELETE -> {
            val rec = target(coll, body) ?: fail(404, "not_found", "Nothing to delete")
            markDeleted(rec); ok(rec, "Deleted")
        }
        Verb.OTHER -> {
            val status = words.firstNotNullOfOrNull { STATUS_VERBS[it] }
            val rec = target(coll, body)
            when {
                rec == null -> ok(create(coll, unwrap(body)), "Created")
                else -> {
                    merge(rec, unwrap(body).filterKeys { !isIdKey(it) })
                    if (status != null && (rec["status"] as? JsonPrimitive)?.isString != false) rec.put("status", status)
                    ok(rec, action)
                }
            }
        }
    }
}

/** Any other path, REST-style: GET reads, PUT stores a document, POST goes through [crud], DELETE marks. */
fun rest(method: String, path: String, body: JsonObject): Resp {
    val parent = path.substringBeforeLast('/')
    val last = path.substringAfterLast('/')
    return when (method) {
        "GET" -> Db.docs[path]?.let { ok(it) }
            ?: Db.live(path).takeIf { it.isNotEmpty() }?.let { page(it, JsonObject(emptyMap())) }
            ?: Db.byId(parent, last)?.let { ok(it) }
            ?: if (last in setOf("policy", "summary", "profile", "config", "settings", "auth-config")) fail(404, "not_found", "Nothing stored at $path")
            else page(emptyList<Any>(), JsonObject(emptyMap()))
        "PUT" -> { Db.docs[path] = body; ok(body, "Saved") }
        "DELETE" -> {
            if (Db.docs.remove(path) != null) return ok(null, "Deleted")
            markDeleted(Db.byId(parent, last) ?: fail(404, "not_found", "Nothing stored at $path")); ok(null, "Deleted")
        }
        else -> crud(parent, last, body)
    }
}
