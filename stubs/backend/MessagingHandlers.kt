// Stand-in for the maker's backend server, which can't be had: the WhatsApp Business and notification endpoints
// (configs, templates, sends, inboxes, preferences, notification templates) whose reply the generic CRUD in
// Store.kt doesn't give in the shape the SDK decodes, or whose values the backend works out. No WhatsApp or push
// service is reached: a send is recorded as the message or notification the SDK reads back (status, sender number,
// message and conversation ids, template text filled in, or FAILED with its error for a number that can't be
// reached), and lists, inboxes and renders are read from what was recorded.
package stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object MessagingHandlers {
    private const val WA_CONFIGS = "/api/whatsapp/config"
    private const val WA_TEMPLATES = "/api/whatsapp/template"
    private const val WA_MESSAGES = "/api/whatsapp/message"
    private const val NOTIFICATIONS = "/api/notification"
    private const val CONNECTIONS = "/api/store/connection"
    private const val CONFIGS = "/api/notification/config"
    private const val PREFERENCES = "/api/notification/preferences/user"
    private const val TEMPLATES = "/api/notification/template"

    fun route(c: Call): Resp? {
        if (c.method != "POST") return null
        val action = c.path.substringAfterLast('/')
        return when (c.path.substringBeforeLast('/')) {
            "/api/whatsapp" -> whatsapp(c.body, action)
            NOTIFICATIONS -> notification(c.body, action)
            CONFIGS -> config(c.body, action)
            "/api/notification/preferences" -> preferences(c.body, action)
            TEMPLATES -> template(c.body, action)
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    // ── WhatsApp: one config a business; templates as submitted; every send recorded from the business's number ──
    private fun whatsapp(b: JsonObject, action: String): Resp? {
        val businessId = b.str("businessId")
        fun config() = Db.live(WA_CONFIGS).lastOrNull { it.str("businessId") == businessId }
        fun mine(coll: String) = Db.byId(coll, b.str("id"))?.takeIf { it.str("businessId") == businessId } ?: notFound(coll.substringAfterLast('/'), b.str("id"))
        fun sender() = config()?.takeIf { it.bool("isActive") != false }
            ?: fail(422, "whatsapp_not_configured", "Business $businessId has no active WhatsApp number")
        return when (action) {
            "CREATE_CONFIG" -> {
                if (config() != null) fail(409, "config_exists", "Business $businessId already has a WhatsApp config")
                ok(create(WA_CONFIGS, b + j("isActive" to true)), "Created")
            }
            "RETRIEVE_CONFIG" -> ok(config() ?: notFound("WhatsApp config for business", businessId))
            "UPDATE_CONFIG" -> ok(merge(mine(WA_CONFIGS), b), "Updated")
            "DELETE_CONFIG" -> { markDeleted(config() ?: notFound("WhatsApp config for business", businessId)); ok(null, "Deleted") }
            "CREATE_TEMPLATE" -> {
                val language = b.str("language").ifBlank { "en" }
                if (template(businessId, b.str("name"), language) != null) fail(409, "template_exists", "Template ${b.str("name")} ($language) already exists")
                ok(create(WA_TEMPLATES, b + j("language" to language, "status" to "PENDING", "metaTemplateId" to newId().filter(Char::isDigit))), "Created")
            }
            "RETRIEVE_TEMPLATES" -> page(Db.live(WA_TEMPLATES).filter { it.str("businessId") == businessId && matches(it, b) }, b)
            // Nothing reviews templates here, so a sync reads back each template's status as recorded.
            "SYNC_TEMPLATES" -> ok(Db.live(WA_TEMPLATES).filter { it.str("businessId") == businessId }, "Synced")
            "UPDATE_TEMPLATE" -> ok(merge(mine(WA_TEMPLATES), b), "Updated")
            "DELETE_TEMPLATE" -> ok(mine(WA_TEMPLATES).also(::markDeleted), "Deleted")
            "SEND_MESSAGE" -> ok(send(sender(), b.str("to"), j("messageType" to b.str("messageType").ifBlank { "TEXT" }, "content" to b.str("content"),
                "mediaUrl" to b.str("mediaUrl"), "mediaMimeType" to b.str("mediaMimeType"))), "Sent")
            "SEND_TEMPLATE_MESSAGE" -> sender().let { from -> ok(send(from, b.str("to"), templated(b)), "Sent") }
            "SEND_BULK_TEMPLATE_MESSAGE" -> sender().let { from -> templated(b).let { m -> ok(b.arr("recipients").map { send(from, (it as JsonPrimitive).content, m) }, "Sent") } }
            "RETRIEVE_MESSAGES" -> page(Db.live(WA_MESSAGES).filter { it.str("businessId") == businessId && (b.str("to").isBlank() || it.str("to") == b.str("to")) && matches(it, b) }, b)
            else -> null
        }
    }

    private fun template(businessId: String, name: String, language: String) =
        Db.live(WA_TEMPLATES).lastOrNull { it.str("businessId") == businessId && it.str("name") == name && it.str("language") == language }

    /** A template message: the template's BODY text with {{1}}, {{2}}… filled from the params, which must match its slots. */
    private fun templated(b: JsonObject): JsonObject {
        val language = b.str("templateLanguage").ifBlank { "en" }
        val t = template(b.str("businessId"), b.str("templateName"), language) ?: notFound("template", "${b.str("templateName")} ($language)")
        val params = b.arr("templateParams").map { (it as JsonPrimitive).content }
        val body = t.arr("components").filterIsInstance<JsonObject>().firstOrNull { it.str("type").equals("BODY", true) }?.str("text").orEmpty()
        val slots = Regex("\\{\\{(\\d+)}}").findAll(body).map { it.groupValues[1] }.toSet().size
        if (slots != params.size) fail(422, "template_params_mismatch", "Template ${t.str("name")} takes $slots parameters, ${params.size} given")
        return j("messageType" to "TEMPLATE", "templateName" to t.str("name"), "templateParams" to params,
            "content" to params.foldIndexed(body) { i, text, p -> text.replace("{{${i + 1}}}", p) })
    }

    /** Records one outgoing message: SENT with its message id in the recipient's conversation, or FAILED when [to] isn't an E.164 number. */
    private fun send(from: Rec, to: String, fields: JsonObject): Rec {
        val businessId = from.str("businessId")
        val conversation = Db.live(WA_MESSAGES).lastOrNull { it.str("businessId") == businessId && it.str("to") == to }?.str("conversationId") ?: newId()
        val outcome = if (Regex("^\\+[1-9]\\d{1,14}$").matches(to)) j("status" to "SENT", "sentAt" to nowIso(), "metaMessageId" to "wamid." + newId().replace("-", ""))
            else j("status" to "FAILED", "failedAt" to nowIso(), "errorCode" to "invalid_recipient", "errorMessage" to "$to is not a WhatsApp number in E.164 form")
        return create(WA_MESSAGES, fields + outcome + j("businessId" to businessId, "to" to to, "isIncoming" to false, "conversationId" to conversation,
            "fromPhone" to from.str("displayPhoneNumber").ifBlank { from.str("phoneNumberId") }))
    }

    // ── Notifications: sends recorded to a user, a business or all of a business's customers; inboxes read from them ──
    private fun notification(b: JsonObject, action: String): Resp? {
        val businessId = b.str("businessId")
        val userId = b.str("userId")
        fun Rec.broadcast() = this["__broadcast"] != null
        fun sent(extra: JsonObject) = create(NOTIFICATIONS, b + j("notificationType" to b.str("notificationType").ifBlank { "GENERAL" }, "isSent" to 1, "isRead" to 0, "isDeleted" to 0) + extra)
        return when (action) {
            "SEND_NOTIFICATION" -> {
                if (userId.isBlank() && businessId.isBlank()) fail(422, "no_recipient", "A notification needs a userId or a businessId")
                if (userId.isNotBlank()) Db.byId("/api/auth/user", userId) ?: notFound("user", userId)
                if (businessId.isNotBlank()) Db.byId("/api/store", businessId) ?: notFound("business", businessId)
                ok(sent(j()), "Sent")
            }
            "SEND_BUSINESS_NOTIFICATION" -> {
                Db.byId("/api/store", businessId) ?: notFound("business", businessId)
                ok(sent(j("__broadcast" to true)), "Sent")
            }
            // A user's inbox: what was sent to them (here or from no business) and what their business sent to all.
            "RETRIEVE_NOTIFICATION" -> ok(Db.live(NOTIFICATIONS).asReversed().filter {
                (!it.broadcast() && it.str("userId") == userId && it.str("businessId").let { id -> id.isBlank() || id == businessId }) ||
                    (it.broadcast() && it.str("businessId") == businessId)
            })
            // A business's inbox: what was sent to the business itself or to its user there; not its own broadcasts.
            "RETRIEVE_BUSINESS_NOTIFICATION" -> ok(Db.live(NOTIFICATIONS).asReversed().filter {
                !it.broadcast() && it.str("businessId") == businessId && it.str("userId").let { id -> id.isBlank() || id == userId }
            })
            "ACCEPT_CONNECTION_REQUEST" -> {
                val shown = b.obj("payload")
                val n = Db.byId(NOTIFICATIONS, shown.str("_id").ifBlank { shown.str("id") })?.takeIf { it.str("businessId") == businessId }
                    ?: notFound("notification", shown.str("_id"))
                val ref = n.obj("payload")
                val conn = Db.byId(CONNECTIONS, ref.str("connectionId").ifBlank { ref.str("featureObjectId") })
                    ?: fail(422, "not_a_connection_request", "Notification ${n.str("id")} asks for no connection")
                if (conn.str("status") != "PENDING") fail(409, "connection_answered", "The request was already ${conn.str("status").lowercase()}")
                merge(conn, j("isAccepted" to 1, "isRejected" to 0, "status" to "ACCEPTED"))
                ok(merge(n, j("isRead" to 1)), "Accepted")
            }
            else -> null
        }
    }

    // ── Notification providers: one config a business and provider (FCM when none is named) ──────
    private fun config(b: JsonObject, action: String): Resp? {
        fun Rec.provider() = str("provider").ifBlank { "FCM" }
        val mine = Db.live(CONFIGS).filter { it.str("businessId") == b.str("businessId") }
        return when (action) {
            "create" -> {
                val provider = b.str("provider").ifBlank { "FCM" }
                if (mine.any { it.provider() == provider }) fail(409, "config_exists", "Business ${b.str("businessId")} already has a $provider config")
                ok(create(CONFIGS, b + j("provider" to provider)), "Created")
            }
            "retrieve" -> ok(mine.filter { b.str("provider").isBlank() || it.provider() == b.str("provider") })
            else -> null
        }
    }

    // ── Preferences: one record a user, quiet hours by the SDK's rule (NotificationPreferencesHandler) ──
    private fun preferences(b: JsonObject, action: String): Resp? {
        fun of(userId: String) = Db.live(PREFERENCES).lastOrNull { it.str("userId") == userId }
        fun quietHours(p: Map<String, JsonElement>) {
            val start = p.str("quietHoursStart")
            val end = p.str("quietHoursEnd")
            val hhmm = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
            if (!(start.isBlank() && end.isBlank()) && !(hhmm.matches(start) && hhmm.matches(end))) {
                fail(422, "invalid_quiet_hours", "Quiet hours need both a start and an end as HH:mm")
            }
        }
        return when (action) {
            "CREATE_PREFERENCES" -> {
                if (of(b.str("userId")) != null) fail(409, "preferences_exist", "User ${b.str("userId")} already has notification preferences")
                quietHours(b)
                ok(create(PREFERENCES, b), "Created")
            }
            "RETRIEVE_PREFERENCES" -> ok(of(b.str("userId")) ?: notFound("notification preferences for user", b.str("userId")))
            "UPDATE_PREFERENCES" -> {
                val p = Db.byId(PREFERENCES, b.str("id"))?.takeIf { it.str("userId") == b.str("userId") } ?: notFound("notification preferences", b.str("id"))
                quietHours(p + b)
                ok(merge(p, b), "Updated")
            }
            else -> null
        }
    }

    // ── Notification templates: listed a page at a time, rendered by the SDK's rule (TemplateRenderer) ──
    private fun template(b: JsonObject, action: String): Resp? {
        fun fill(text: String) = b.obj("variables").entries.fold(text) { acc, (k, v) -> acc.replace("{{$k}}", (v as JsonPrimitive).content) }
        fun rendered(t: Map<String, JsonElement>) = j("title" to fill(t.str("title")), "body" to fill(t.str("body")),
            "htmlBody" to fill(t.str("htmlBody")), "subject" to fill(t.str("subject")))
        return when (action) {
            "create" -> ok(create(TEMPLATES, b + j("channel" to b.str("channel").ifBlank { "PUSH" }, "language" to b.str("language").ifBlank { "en" })), "Created")
            "retrieve" -> {
                val all = Db.live(TEMPLATES).filter { t -> t.str("businessId") == b.str("businessId") && listOf("event", "channel", "language").all { b.str(it).isBlank() || t.str(it) == b.str(it) } }
                val pageNo = maxOf(1L, b.long("page"))
                val limit = if (b.containsKey("limit")) maxOf(1L, b.long("limit")) else 50L
                ok(j("templates" to all.drop(((pageNo - 1) * limit).toInt()).take(limit.toInt()), "total" to all.size, "page" to pageNo, "limit" to limit,
                    "hasMore" to (pageNo * limit < all.size)))
            }
            "render" -> ok(rendered(Db.byId(TEMPLATES, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("template", b.str("id"))))
            "preview" -> ok(rendered(b))
            else -> null
        }
    }

    private operator fun Map<String, JsonElement>.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })
}
