// Stand-in for the maker's backend server, which can't be had: the handlers for the SDK's auth,
// business (with attendance and shifts) and communication endpoints whose reply the SDK reads in a
// shape of its own ({employee, user} pairs, one object where others get a list, a numeric status,
// counts and joins computed from what is stored). Hooked in first by Handlers.route; null = not mine.
package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Answers backend calls by path: route picks a handler by the path (and, for a few, the body or
 * method), which reads and changes records through Db, create, merge and markDeleted and wraps the
 * result with ok, ok200, page or json; null means the call is not handled here. A password-less
 * AUTHENTICATE signs in only while verified holds a live entry for dialCode+mobile, and uses it
 * up; reset clears that map. Email codes live in Handlers.otps until checkCode accepts one or sees
 * a fifth wrong try. Counts, joins and totals are computed from what is stored on each call.
 */
object SdkHandlers {
    private const val USERS = "/api/auth/user"
    private const val BUSINESS = "/api/store"
    private const val CONNECTIONS = "/api/store/connection"
    private const val NOTIFICATIONS = "/api/notification"
    private const val EMPLOYEES = "/api/workforce/employee"
    private const val VENDORS = "/api/gathering/vendor"
    private const val ORDERS = "/api/order"
    private const val PRODUCTS = "/api/inventory/product"
    private const val TASKS = "/api/task"
    private const val POSTS = "/api/feed"
    private const val COMMENTS = "/api/feed/comment"
    private const val EVENTS = "/api/event"
    private const val PROFILES = "/api/profile"
    private const val CONTACTS = "/api/contact"
    private const val CALLS = "/api/chat/call"
    private const val CHATS = "/api/chat"
    private const val SESSIONS = "/api/call/sessions"
    private const val ATTENDANCE = "/api/attendance"
    private const val SHIFTS = "/api/shift"
    private const val PERMISSIONS = "/api/user-permission"
    private const val DEVICES = "/api/device"
    private const val CONSENTS = "/api/compliance/consent"
    private const val DELETIONS = "/api/compliance/deletion"
    private val RSVP = mapOf("YES" to "rsvpYes", "MAYBE" to "rsvpMaybe", "NO" to "rsvpNo")

    /** `email` or `dialCode+mobile` → until when its verified one-time code lets it sign in without a password (once). */
    val verified = HashMap<String, Long>()

    fun reset() = verified.clear()

    fun route(c: Call): Resp? {
        val p = c.path
        val b = c.body
        val last = p.substringAfterLast('/')
        return when {
            p == "/api/auth/AUTHENTICATE" && b.str("password").isEmpty() -> codeSignIn(b)
            p.startsWith("/api/v1/auth/") -> authV1(c, p.removePrefix("/api/v1/auth/"))
            p == "/api/auth/LINK" || p == "/api/auth/UNLINK" -> link(b, last == "LINK")
            p.startsWith("$EMPLOYEES/") -> employee(c, last)
            p.startsWith("$BUSINESS/") && last.endsWith("_BUSINESS_CONNECTION") -> connection(b, last)
            p == "$BUSINESS/FIND_BUSINESS" -> ok(Db.live(BUSINESS).filter { r ->
                listOf("userId", "mobile", "dialCode").all { b.str(it).isBlank() || r.str(it) == b.str(it) }
            })
            p.startsWith("$VENDORS/") -> vendor(b, last)
            p == "/api/analytics/retrieve" -> analytics(b)
            p.startsWith("$TASKS/") -> task(c, p.removePrefix("$TASKS/"))
            p.startsWith("$POSTS/") -> feed(c, last)
            p.startsWith("$EVENTS/") -> event(c, last)
            p == "$PROFILES/UPDATE_PROFILE" -> profile(c)
            p.startsWith("$CONTACTS/") -> contact(c, last)
            p.startsWith("$CALLS/") -> call(c, last)
            p == "$CHATS/direct" -> direct(c)
            p == "$CHATS/retrieve" && b.str("businessId").isBlank() -> b.str("userId").ifBlank { c.user() }.let { me -> page(Db.live(CHATS).filter { me in csv(it.str("participants")) }, b) }
            p == "$CHATS/message/retrieve" -> messages(b)
            p == "$CHATS/message/create" -> crud("$CHATS/message", last, b).also { Db.byId(CHATS, b.str("conversationId"))?.let { conv ->
                merge(conv, j("lastMessage" to b.str("content"), "lastMessageType" to b.str("contentType"), "lastMessageSenderId" to b.str("userId"), "lastMessageAt" to nowIso()))
            } }
            p.startsWith("/api/call/") -> callSession(c, p.removePrefix("/api/call/"))
            p.startsWith("$ATTENDANCE/") -> attendance(c, last)
            p.startsWith("$SHIFTS/") -> shift(c, last)
            p.startsWith("/api/compliance/") -> compliance(JsonObject(b + j("userId" to b.str("userId").ifBlank { c.user() })), last)
            p.startsWith("$PERMISSIONS/user_permission.") -> permission(b, last.removePrefix("user_permission."))
            p == "/api/device/CREATE_DEVICE" || p == "/api/device/DELETE_DEVICE" -> device(b, last == "CREATE_DEVICE")
            p == "/api/customer/FIND_CUSTOMER_BY_MOBILE" -> ok(Db.live("/api/customer").firstOrNull { r ->
                listOf("businessId", "mobile", "dialCode", "storeId").all { b.str(it).isBlank() || r.str(it) == b.str(it) }
            } ?: fail(404, "customer_not_found", "No customer with that mobile number"))
            p == "/api/currency/RETRIEVE_CURRENCY" -> ok(currencies())
            p == "/api/workforce/job_role/setup" -> page(Db.live("/api/workforce/job_role"), b)
            p == "/api/chat/participants" -> ok(b.arr("userIds").mapNotNull { Db.byId(USERS, (it as JsonPrimitive).content) }.map {
                j("userId" to it.str("id"), "displayName" to it.str("name"), "avatarUrl" to it.str("profilePicture"), "isOnline" to false, "lastSeen" to it.long("lastSeen"))
            })
            else -> null
        }
    }

    /** A conversation's newest `limit` messages, or the `limit` stored just before `beforeId` (else `beforeMessageId`), oldest first; a `businessId` alone: its conversations' messages. */
    private fun messages(b: JsonObject): Resp {
        val business = b.str("businessId").takeIf { it.isNotBlank() && b.str("conversationId").isBlank() }
        val convs = business?.let { id -> Db.live(CHATS).filter { it.str("businessId") == id }.map { it.str("id") } } ?: listOf(b.str("conversationId"))
        val all = Db.live("$CHATS/message").filter { it.str("conversationId") in convs }
        val beforeMessageId = (b["beforeMessageId"] as? JsonPrimitive)?.longOrNull
        val end = when {
            b.str("beforeId").isNotBlank() -> all.indexOfFirst { it.str("id") == b.str("beforeId") }
            beforeMessageId != null -> all.indexOfFirst { it.long("messageId") == beforeMessageId }
            else -> all.size
        }.coerceAtLeast(0)
        return page(all.subList(maxOf(0, end - (b.long("limit").toInt().takeIf { it > 0 } ?: end)), end), b)
    }

    private fun need(coll: String, id: String, what: String): Rec =
        Db.byId(coll, id) ?: fail(404, "${what}_not_found", "No $what ${id.ifBlank { "(no id given)" }}")

    /** The envelope with a numeric status, for the replies the SDK decodes as `status: Int`. */
    private fun ok200(payload: Any?, message: String = "OK") = json(200, j("status" to 200, "message" to message, "payload" to payload))

    private fun csv(s: String) = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun today() = LocalDate.now(ZoneOffset.UTC).toString()

    private fun userByMobile(dialCode: String, mobile: String): Rec? = Db.live(USERS).firstOrNull {
        mobile.isNotBlank() && it.str("mobile") == mobile && (dialCode.isBlank() || it.str("dialCode") == dialCode)
    }

    /** The currencies the JVM knows (ISO 4217), each with a country that uses it. */
    private fun currencies() = Locale.getAvailableLocales().filter { it.country.length == 2 }
        .mapNotNull { l -> runCatching { java.util.Currency.getInstance(l) }.getOrNull()?.let { it to l.country } }
        .distinctBy { it.first.currencyCode }.sortedBy { it.first.currencyCode }.map { (cur, country) ->
            j("code" to cur.currencyCode, "name" to cur.displayName, "namePlural" to cur.displayName, "currencySymbol" to cur.getSymbol(Locale.forLanguageTag("und-$country")),
                "countryCode" to country, "decimalDigits" to maxOf(cur.defaultFractionDigits, 0), "rounding" to 0)
        }

    // ── Sign-in after a verified mobile code ────────────────────────────────────────────────────
    private fun codeSignIn(b: JsonObject): Resp? {
        val to = b.str("dialCode") + b.str("mobile")
        val until = verified[to] ?: return null
        if (until < System.currentTimeMillis()) { verified.remove(to); return null }
        val user = userByMobile(b.str("dialCode"), b.str("mobile")) ?: return null
        verified.remove(to)
        if (b.str("name").isNotBlank()) merge(user, j("name" to b.str("name")))
        return Handlers.session(user, "Signed in")
    }

    // ── Email link, password reset and two-factor settings; providers whose tokens can't be checked here ──
    private fun code(to: String, what: String): String {
        val code = (100_000 + Handlers.random.nextInt(900_000)).toString()
        Handlers.otps[to] = Handlers.Otp(code, System.currentTimeMillis() + 10 * 60_000)
        println("$what for $to: $code")
        return code
    }

    private fun checkCode(to: String, given: String) {
        val sent = Handlers.otps[to]?.takeIf { it.expiresAt >= System.currentTimeMillis() } ?: fail(400, "code_not_found", "No live code was sent to $to")
        if (sent.code != given.trim()) {
            if (++sent.tries >= 5) Handlers.otps.remove(to)
            fail(400, "invalid_code", "The code is not correct")
        }
        Handlers.otps.remove(to)
    }

    private fun authV1(c: Call, sub: String): Resp? {
        val b = c.body
        val email = b.str("email").trim().lowercase()
        fun user() = Db.live(USERS).firstOrNull { it.str("email") == email }
        return when (sub) {
            "magic-link/send", "password-reset/send" -> {
                if (!email.contains('@')) fail(422, "invalid_recipient", "A valid email address is required")
                code(email, if (sub.startsWith("magic")) "Sign-in link token" else "Password reset code")
                json(200, j("status" to "SUCCESS", "message" to "Sent"))
            }
            "magic-link/verify" -> {
                checkCode(email, b.str("token"))
                Handlers.session(user() ?: create(USERS, j("email" to email, "roleType" to "USER", "status" to "ACTIVE", "appId" to c.appId)), "Signed in")
            }
            "password-reset/verify" -> {
                if (b.str("newPassword") != b.str("confirmNewPassword")) fail(422, "password_mismatch", "The passwords differ")
                if (b.str("newPassword").length < 6) fail(422, "weak_password", "The password needs at least 6 characters")
                val user = user() ?: fail(404, "user_not_found", "No account for $email")
                checkCode(email, b.str("otp"))
                user.put("__password", Handlers.sha256(b.str("newPassword")))
                json(200, j("status" to "SUCCESS", "message" to "Password changed"))
            }
            "2fa/toggle" -> {
                merge(need(USERS, c.user(), "user"), j("twoFactorEnabled" to (b.bool("enabled") == true)))
                json(200, j("status" to "SUCCESS", "message" to if (b.bool("enabled") == true) "Two-factor on" else "Two-factor off"))
            }
            "2fa/recovery-codes/generate" -> {
                val user = need(USERS, c.user(), "user")
                val codes = List(10) { Handlers.hex(5) }
                user["__recoveryCodes"] = JsonArray(codes.map { JsonPrimitive(Handlers.sha256(it)) })
                json(200, j("status" to "SUCCESS", "message" to "Generated", "codes" to codes))
            }
            "2fa/complete" -> fail(404, "challenge_not_found", "No two-factor challenge ${b.str("challengeId")} is open")
            "google", "apple", "github", "facebook", "passkey/register", "passkey/authenticate", "passkey/challenge/register", "passkey/challenge/authenticate" ->
                fail(503, "provider_unavailable", "${sub.substringBefore('/')} sign-in can't be verified by the backend stand-in")
            else -> null
        }
    }

    // ── Devices: one record per user and device ─────────────────────────────────────────────────
    private fun device(b: JsonObject, register: Boolean): Resp {
        val found = Db.live(DEVICES).firstOrNull { it.str("userId") == b.str("userId") && it.str("deviceId") == b.str("deviceId") }
        if (register) return ok(found?.let { merge(it, b) } ?: create(DEVICES, b), "Registered")
        markDeleted(found ?: fail(404, "device_not_found", "No device ${b.str("deviceId")} for this user"))
        return ok(found, "Deleted")
    }

    // ── User permissions: one record per user, permission and resource ─────────────────────────
    private fun permission(b: JsonObject, action: String): Resp? {
        val key = listOf("userId", "permission", "resource")
        fun rows() = Db.live(PERMISSIONS).filter { r -> key.all { b.str(it).isBlank() || r.str(it) == b.str(it) } }
        return when (action) {
            "create" -> ok(rows().firstOrNull { it.str("resource") == b.str("resource") }?.let { merge(it, b + j("isActive" to true)) }
                ?: create(PERMISSIONS, b + j("isActive" to true, "isDeleted" to 0)), "Created")
            "update" -> ok(merge(rows().firstOrNull() ?: fail(404, "permission_not_found", "No such permission"), b.filterValues { it !is JsonNull }), "Updated")
            "retrieve" -> ok(rows())
            else -> null
        }
    }

    // ── Sign-in providers linked to an account ──────────────────────────────────────────────────
    private fun link(b: JsonObject, add: Boolean): Resp {
        val user = need(USERS, b.str("userId"), "user")
        val provider = if (add) b.obj("credentials").str("type").substringAfterLast('.').lowercase() else b.str("provider")
        val linked = user.arr("linkedProviders").map { (it as JsonPrimitive).content }
        if (!add && provider !in linked) fail(409, "not_linked", "$provider is not linked to this account")
        merge(user, j("linkedProviders" to if (add) (linked + provider).distinct() else linked - provider))
        return ok(user, if (add) "Linked" else "Unlinked")
    }

    // ── Compliance: consents (one per user, app and type) and data-deletion requests; the user is the caller's ──
    private fun compliance(b: JsonObject, action: String): Resp? {
        val key = listOf("userId", "appId", "consentType")
        val consent = Db.live(CONSENTS).firstOrNull { r -> key.all { r.str(it) == b.str(it) } }
        val now = nowIso()
        return when (action) {
            "GRANT_CONSENT" -> {
                val change = JsonObject(b + j("granted" to true, "grantedAt" to now, "revokedAt" to ""))
                ok(consent?.let { merge(it, change) } ?: create(CONSENTS, change), "Granted")
            }
            "REVOKE_CONSENT" -> {
                if (consent?.bool("granted") != true) fail(404, "consent_not_found", "No granted ${b.str("consentType")} consent to revoke")
                ok(merge(consent, j("granted" to false, "revokedAt" to now)), "Revoked")
            }
            "RETRIEVE_CONSENT" -> page(Db.live(CONSENTS).filter { r -> key.all { b.str(it).isBlank() || r.str(it) == b.str(it) } }, b)
            "CREATE_DATA_DELETION" -> {
                if (Db.live(DELETIONS).any { it.str("userId") == b.str("userId") && it.str("appId") == b.str("appId") && it.str("status") == "PENDING" }) {
                    fail(409, "deletion_pending", "A deletion request is already pending")
                }
                ok(create(DELETIONS, b + j("status" to "PENDING", "retentionEndDate" to Instant.now().plus(Duration.ofDays(30)).toString(), "isDeleted" to 0)), "Requested")
            }
            "RETRIEVE_DATA_DELETION" -> page(Db.live(DELETIONS).filter { r -> listOf("userId", "appId").all { b.str(it).isBlank() || r.str(it) == b.str(it) } }, b)
            "CANCEL_DATA_DELETION" -> {
                val r = need(DELETIONS, b.str("id"), "deletion_request").takeIf { it.str("userId") == b.str("userId") } ?: fail(404, "deletion_request_not_found", "No such request of yours")
                if (r.str("status") != "PENDING") fail(409, "deletion_not_pending", "Only a pending request can be cancelled")
                markDeleted(r); ok(r, "Cancelled")
            }
            else -> null
        }
    }

    // ── Employees: {employee, user} pairs ───────────────────────────────────────────────────────
    private fun pair(e: Rec) = j("employee" to e, "user" to Db.byId(USERS, e.str("employeeUserId")))

    private fun employee(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "FIND_USER" -> ok((if (b.str("mobile").isBlank()) Db.byId(USERS, b.str("userId")) else userByMobile(b.str("dialCode"), b.str("mobile")))
                ?: fail(404, "user_not_found", "No user with that mobile number"))
            "CREATE_EMPLOYEE" -> {
                need(BUSINESS, b.str("businessId"), "business")
                val userId = b.str("employeeUserId")
                if (userId.isNotBlank()) need(USERS, userId, "user")
                if (userId.isNotBlank() && Db.live(EMPLOYEES).any { it.str("businessId") == b.str("businessId") && it.str("employeeUserId") == userId }) {
                    fail(409, "employee_exists", "The user already works for this business")
                }
                ok(pair(create(EMPLOYEES, b + j("userId" to b.str("userId").ifBlank { c.user() }, "employmentStatus" to "ACTIVE", "isDeleted" to 0))), "Created")
            }
            "RETRIEVE_EMPLOYEE" -> ok(Db.live(EMPLOYEES).filter {
                it.str("businessId") == b.str("businessId") && (b.str("storeId").isBlank() || it.str("storeId") == b.str("storeId"))
            }.map(::pair))
            "RETRIEVE_FOR_USER" -> ok(Db.live(EMPLOYEES).filter { it.str("userId") == b.str("userId") || it.str("employeeUserId") == b.str("userId") }.map(::pair))
            "UPDATE_EMPLOYEE" -> {
                val e = need(EMPLOYEES, b.str("id"), "employee")
                ok(pair(merge(e, b.filterKeys { it != "userId" && it != "employeeUserId" })), "Updated")
            }
            "DELETE" -> { markDeleted(need(EMPLOYEES, b.str("id"), "employee")); ok(null, "Deleted") }
            else -> null
        }
    }

    // ── Business connections: their own collection ──────────────────────────────────────────────
    private fun connection(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_BUSINESS_CONNECTION" -> {
            val from = need(BUSINESS, b.str("fromBusinessId"), "business")
            val to = need(BUSINESS, b.str("toBusinessId"), "business")
            if (from === to) fail(422, "same_business", "A business can't connect to itself")
            if (Db.live(CONNECTIONS).any { setOf(it.str("fromBusinessId"), it.str("toBusinessId")) == setOf(from.str("id"), to.str("id")) && it.str("status") != "REJECTED" }) {
                fail(409, "connection_exists", "The businesses are already connected or asked")
            }
            val conn = create(CONNECTIONS, b + j("toUserId" to b.str("toUserId").ifBlank { to.str("userId") }, "isSent" to 1, "isAccepted" to 0,
                "isRejected" to 0, "status" to "PENDING", "connectionType" to "BUSINESS", "isDeleted" to 0))
            ok(create(NOTIFICATIONS, j("userId" to conn.str("toUserId"), "businessId" to to.str("id"), "title" to "Connection request",
                "message" to "${from.str("name")} asks to connect", "notificationType" to "BUSINESS_CONNECTION", "isSent" to 1, "isRead" to 0,
                "payload" to j("connectionId" to conn.str("id")))), "Sent")
        }
        "RETRIEVE_BUSINESS_CONNECTION" -> ok(Db.live(CONNECTIONS).filter { it.str("fromBusinessId") == b.str("businessId") || it.str("toBusinessId") == b.str("businessId") })
        "ACCEPT_BUSINESS_CONNECTION", "REJECT_BUSINESS_CONNECTION" -> {
            val conn = need(CONNECTIONS, b.str("connectionId"), "connection")
            val accept = action.startsWith("ACCEPT")
            if (conn.str("status") != "PENDING") fail(409, "connection_answered", "The request was already ${conn.str("status").lowercase()}")
            merge(conn, j("isAccepted" to if (accept) 1 else 0, "isRejected" to if (accept) 0 else 1, "status" to if (accept) "ACCEPTED" else "REJECTED"))
            ok(null, if (accept) "Accepted" else "Rejected")
        }
        else -> null
    }

    // ── Vendors of a gathering ──────────────────────────────────────────────────────────────────
    private fun vendor(b: JsonObject, action: String): Resp? = when (action) {
        "create" -> {
            if (b.str("name").isBlank()) fail(422, "name_required", "A vendor needs a name")
            ok(create(VENDORS, b + j("status" to b.str("status").ifBlank { "SHORTLISTED" })), "Created")
        }
        "retrieve" -> ok(need(VENDORS, b.str("id"), "vendor"))
        "gathering" -> ok(Db.live(VENDORS).filter { it.str("gatheringId") == b.str("gatheringId") })
        "update" -> ok(merge(need(VENDORS, b.str("id"), "vendor"), b), "Updated")
        "delete" -> need(VENDORS, b.str("id"), "vendor").let { markDeleted(it); ok(it, "Deleted") }
        else -> null
    }

    // ── Business analytics, computed from the stored orders and products ───────────────────────
    private fun millis(r: Rec): Long = r.long("createdAt").takeIf { it > 0 } ?: runCatching { Instant.parse(r.str("createdAt")).toEpochMilli() }.getOrDefault(0L)

    private fun analytics(b: JsonObject): Resp {
        val businessId = b.str("businessId")
        need(BUSINESS, businessId, "business")
        val from = b.long("startDate")
        val to = b.long("endDate").takeIf { it > 0 } ?: Long.MAX_VALUE
        val orders = Db.live(ORDERS).filter { it.str("businessId") == businessId && millis(it) in from..to }
        fun amount(o: Rec) = o.long("pendingAmount") + o.long("clearedAmount")
        val total = orders.sumOf(::amount)
        val products = Db.live(PRODUCTS).filter { it.str("businessId") == businessId }
        return ok200(j(
            "totalSales" to total, "totalOrders" to orders.size, "totalCustomers" to orders.map { it.str("userId") }.filter { it.isNotBlank() }.toSet().size,
            "averageOrderValue" to if (orders.isEmpty()) 0 else total / orders.size,
            "revenueByDate" to orders.groupBy { Instant.ofEpochMilli(millis(it)).atZone(ZoneOffset.UTC).toLocalDate().toString() }.mapValues { (_, v) -> v.sumOf(::amount) },
            "totalProducts" to products.size, "pendingOrders" to orders.count { it.str("status").equals("PENDING", true) },
            "recentOrders" to orders.sortedByDescending(::millis).take(5).map {
                j("id" to it.str("id"), "orderId" to it.long("orderId"), "orderNumber" to it.long("orderNumber"), "totalAmount" to amount(it),
                    "status" to it.str("status"), "createdAt" to millis(it))
            },
            "salesByPaymentMethod" to orders.groupBy { it.str("paymentMethod").ifBlank { "UNKNOWN" } }.mapValues { (_, v) -> v.sumOf(::amount) },
            "ordersByStatus" to orders.groupBy { it.str("status").ifBlank { "UNKNOWN" } }.mapValues { (_, v) -> v.size },
        ))
    }

    // ── Tasks and their subtasks (numeric status, {task} / {tasks, count, total}) ───────────────
    private fun subtasks(t: Rec) = t.arr("subtasks").filterIsInstance<JsonObject>()

    private fun saveTask(t: Rec, subs: List<JsonObject>): Rec {
        val done = subs.count { it.bool("isCompleted") == true }
        t.put("subtasks", subs)
        t.put("subtaskIds", subs.joinToString(",") { it.str("id") })
        if (subs.isNotEmpty()) t.put("progress", done * 100 / subs.size)
        return t
    }

    private fun task(c: Call, action: String): Resp? {
        val b = c.body
        fun withIds(list: List<JsonElement>) = list.filterIsInstance<JsonObject>().map { s -> if (s.str("id").isBlank()) JsonObject(s + j("id" to newId())) else s }
        return when (action) {
            "create" -> {
                if (b.str("title").isBlank()) fail(422, "title_required", "A task needs a title")
                val t = create(TASKS, b + j("assignedBy" to b.str("assignedBy").ifBlank { c.user() }, "status" to b.str("status").ifBlank { "TODO" },
                    "priority" to b.str("priority").ifBlank { "MEDIUM" }, "progress" to 0, "isDeleted" to 0))
                ok200(j("task" to saveTask(t, withIds(b.arr("subtasks")))), "Created")
            }
            "list" -> {
                // Scope (OWNED: assignedBy, ASSIGNED: assignedTo, else either) applies to personal lists only.
                val user = b.str("userId")
                val personal = listOf("parentTaskId", "projectId", "businessId").all { b.str(it).isBlank() }
                val all = Db.live(TASKS).filter { t ->
                    (!personal || when (b.str("scope").uppercase()) {
                        "OWNED" -> t.str("assignedBy") == user
                        "ASSIGNED" -> t.str("assignedTo") == user
                        else -> t.str("assignedTo") == user || t.str("assignedBy") == user
                    }) && (b.str("status").isBlank() || t.str("status") in csv(b.str("status"))) &&
                        listOf("parentTaskId", "projectId", "businessId").all { b.str(it).isBlank() || t.str(it) == b.str(it) }
                }.sortedByDescending { it.str("createdAt") }
                val limit = b.long("limit").toInt().takeIf { it > 0 } ?: all.size
                val pageItems = all.drop((maxOf(b.long("page"), 1L).toInt() - 1) * limit).take(limit)
                ok200(j("tasks" to pageItems, "count" to pageItems.size, "total" to all.size))
            }
            "update" -> {
                val t = need(TASKS, b.str("id"), "task")
                val changes = b.filter { (k, v) -> k !in setOf("id", "clearFields", "subtasks") && v !is JsonNull && (v as? JsonPrimitive)?.content?.isNotEmpty() != false }
                merge(t, changes)
                b.arr("clearFields").forEach { (it as? JsonPrimitive)?.content?.let { f -> t.put(f, "") } }
                if (b.arr("subtasks").isNotEmpty()) saveTask(t, withIds(b.arr("subtasks")))
                ok200(j("task" to t), "Updated")
            }
            "delete" -> need(TASKS, c.query["id"].orEmpty().ifBlank { b.str("id") }, "task").let { markDeleted(it); ok200(j("task" to it), "Deleted") }
            "subtask/add", "subtask/update", "subtask/delete" -> {
                val t = need(TASKS, b.str("taskId"), "task")
                val subs = subtasks(t).toMutableList()
                val i = subs.indexOfFirst { it.str("id") == b.str("subtaskId") }
                when (action) {
                    "subtask/add" -> {
                        val s = withIds(listOf(b.obj("subtask"))).first()
                        subs.add((b["position"] as? JsonPrimitive)?.longOrNull?.toInt()?.takeIf { it in 0..subs.size } ?: subs.size, s)
                    }
                    else -> {
                        if (i < 0) fail(404, "subtask_not_found", "No subtask ${b.str("subtaskId")}")
                        if (action == "subtask/delete") subs.removeAt(i)
                        else subs[i] = JsonObject(subs[i] + b.filter { (k, v) -> k in setOf("title", "isCompleted", "status", "dueDate", "assignedTo") && v !is JsonNull })
                    }
                }
                merge(t, j())
                ok200(j("task" to saveTask(t, subs)), "Updated")
            }
            else -> null
        }
    }

    // ── Feed: likes counted, comments as their own records ──────────────────────────────────────
    private fun feed(c: Call, action: String): Resp? {
        val b = c.body
        fun post() = need(POSTS, b.str("postId").ifBlank { b.str("_id") }.ifBlank { b.str("id") }, "post")
        return when (action) {
            "create" -> {
                val userId = b.str("userId").ifBlank { c.user() }
                if (b.str("content").isBlank() && b.arr("mediaItems").isEmpty()) fail(422, "content_required", "A post needs text or media")
                ok(create(POSTS, b + j("userId" to userId, "authorUserId" to userId, "mediaType" to b.str("mediaType").ifBlank { "TEXT" }, "likes" to "0",
                    "reactionCounts" to j(), "reactedUserIds" to emptyList<String>(), "commentIds" to "", "commentCount" to 0, "isDeleted" to 0)), "Created")
            }
            "retrieve" -> ok(Db.live(POSTS).filter { b.str("channel").isBlank() || it.str("channel") == b.str("channel") }.sortedByDescending { it.str("createdAt") })
            "like" -> {
                val p = post()
                val userId = b.str("userId").ifBlank { c.user() }
                val ids = p.arr("reactedUserIds").map { (it as JsonPrimitive).content }.toMutableList()
                if (!ids.remove(userId)) ids.add(userId)
                ok(merge(p, j("reactedUserIds" to ids, "reactionCounts" to JsonObject(p.obj("reactionCounts") + j("heart" to ids.size)), "likes" to ids.size.toString())),
                    if (userId in ids) "Liked" else "Unliked")
            }
            "comment" -> {
                val p = post()
                if (b.str("content").isBlank()) fail(422, "content_required", "A comment needs text")
                val userId = b.str("userId").ifBlank { c.user() }
                val comment = create(COMMENTS, j("postId" to p.str("id"), "userId" to userId, "content" to b.str("content"),
                    "userName" to b.str("userName").ifBlank { Db.byId(USERS, userId)?.str("name").orEmpty() },
                    "userProfilePicture" to Db.byId(USERS, userId)?.str("profilePicture").orEmpty()))
                val ids = csv(p.str("commentIds")) + comment.str("id")
                ok(merge(p, j("commentIds" to ids.joinToString(","), "commentCount" to ids.size)), "Commented")
            }
            "retrieveComments" -> {
                val p = post()
                page(Db.live(COMMENTS).filter { it.str("postId") == p.str("id") }.sortedBy { it.str("createdAt") }, b)
            }
            "update" -> ok(merge(post(), b.filterKeys { it != "_id" && it != "id" }), "Updated")
            "delete" -> post().let { markDeleted(it); ok(it, "Deleted") }
            else -> null
        }
    }

    // ── Events with RSVPs ───────────────────────────────────────────────────────────────────────
    private fun event(c: Call, action: String): Resp? {
        val b = c.body
        fun ev() = need(EVENTS, b.str("eventId"), "event")
        return when (action) {
            "create" -> {
                if (b.str("title").isBlank()) fail(422, "title_required", "An event needs a title")
                val userId = c.user()
                ok(create(EVENTS, b + j("organizerUserId" to userId, "organizerName" to Db.byId(USERS, userId)?.str("name").orEmpty(),
                    "rsvpYes" to "", "rsvpMaybe" to "", "rsvpNo" to "", "isDeleted" to 0)), "Created")
            }
            "retrieve" -> {
                val user = b.str("userId")
                ok(Db.live(EVENTS).filter { e -> user.isBlank() || e.str("organizerUserId") == user || (listOf("guests") + RSVP.values).any { user in csv(e.str(it)) } }
                    .sortedBy { it.str("dateTime") })
            }
            "rsvp" -> {
                val e = ev()
                val field = RSVP[b.str("status").uppercase()] ?: fail(422, "invalid_status", "An RSVP is YES, MAYBE or NO")
                val userId = b.str("userId").ifBlank { c.user() }
                for (f in RSVP.values) e.put(f, (csv(e.str(f)) - userId + listOfNotNull(userId.takeIf { f == field })).joinToString(","))
                ok(merge(e, j()), "RSVP saved")
            }
            "update" -> ok(merge(ev(), b.filter { (k, v) -> k != "eventId" && v !is JsonNull }), "Updated")
            "delete" -> ev().let { markDeleted(it); ok(it, "Deleted") }
            else -> null
        }
    }

    // ── Profile (designation, experience, languages) ────────────────────────────────────────────
    private fun profile(c: Call): Resp {
        val b = c.body
        val userId = b.str("userId").ifBlank { c.user() }
        need(USERS, userId, "user")
        val fields = j("userId" to userId, "name" to b.str("name"), "designation" to b.str("designation"), "yearOfExperience" to b.str("yearOfExperience"),
            "knownLanguages" to b.arr("knownLanguages").filterIsInstance<JsonObject>().map { it.str("name") }.filter { it.isNotBlank() }.joinToString(","), "isDeleted" to 0)
        val found = Db.live(PROFILES).firstOrNull { it.str("userId") == userId }
        return ok(found?.let { merge(it, fields) } ?: create(PROFILES, fields), "Updated")
    }

    // ── Contact sync: which of the phone's contacts are registered ──────────────────────────────
    private fun contact(c: Call, action: String): Resp? {
        val owner = c.body.str("userId").ifBlank { c.user() }
        return when (action) {
            "sync" -> {
                val entries = c.body.arr("contacts").filterIsInstance<JsonObject>()
                val (known, unknown) = entries.map { it to userByMobile(it.str("dialCode"), it.str("mobile")) }.partition { it.second != null }
                val synced = known.map { (e, u) -> j("userId" to u!!.str("id"), "name" to u.str("name").ifBlank { e.str("name") }, "mobile" to u.str("mobile")) }
                for (s in synced) if (Db.live(CONTACTS).none { it.str("ownerId") == owner && it.str("userId") == s.str("userId") }) create(CONTACTS, s + j("ownerId" to owner))
                json(200, j("status" to "SUCCESS", "message" to "Synced ${synced.size} of ${entries.size}", "payload" to synced, "unregistered" to unknown.map { it.first }))
            }
            "list" -> ok(Db.live(CONTACTS).filter { it.str("ownerId") == owner }.map { j("userId" to it.str("userId"), "name" to it.str("name"), "mobile" to it.str("mobile")) })
            else -> null
        }
    }

    // ── Direct conversations: one a pair of users (and gathering), holding both ─────────────────
    private fun direct(c: Call): Resp {
        val me = c.user()
        val other = need(USERS, c.body.str("otherUserId"), "user").str("id")
        val gathering = c.body.str("gatheringId")
        return ok(Db.live(CHATS).firstOrNull { it.long("isGroup") == 0L && it.str("gatheringId") == gathering && csv(it.str("participants")).toSet() == setOf(me, other) }
            ?: create(CHATS, j("userId" to me, "participants" to "$me,$other", "gatheringId" to gathering, "isGroup" to 0, "appId" to c.appId, "isDeleted" to 0)))
    }

    // ── Calls, call sessions and ICE servers ────────────────────────────────────────────────────
    private fun call(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "create" -> {
                if (b.str("conversationId").isBlank() || b.str("receiverIds").isBlank()) fail(422, "invalid_call", "A call needs a conversation and receivers")
                ok(create(CALLS, b + j("callerId" to b.str("callerId").ifBlank { c.user() }, "status" to "INITIATED", "startTime" to nowIso(),
                    "callType" to b.str("callType").ifBlank { "AUDIO" }, "appId" to c.appId, "isDeleted" to 0)), "Call started")
            }
            "end" -> {
                val call = need(CALLS, b.str("id"), "call")
                if (call.str("status") == "ENDED") fail(409, "call_ended", "The call has already ended")
                val end = Instant.now()
                val secs = runCatching { Duration.between(Instant.parse(call.str("startTime")), end).seconds }.getOrDefault(0L)
                ok(merge(call, j("status" to "ENDED", "endTime" to end.toString(), "duration" to secs)), "Call ended")
            }
            "retrieve" -> {
                val user = b.str("userId")
                ok(Db.live(CALLS).filter {
                    (user.isBlank() || it.str("callerId") == user || user in csv(it.str("receiverIds"))) &&
                        (b.str("conversationId").isBlank() || it.str("conversationId") == b.str("conversationId"))
                })
            }
            else -> null
        }
    }

    private fun callSession(c: Call, sub: String): Resp? {
        val parts = sub.split('/')
        return when {
            sub == "ice-servers" -> ok(j("iceServers" to (System.getProperty("seldaro.backend.iceServers") ?: "").split(',').filter { it.isNotBlank() }
                .map { j("urls" to listOf(it.trim())) }))
            sub == "sessions" && c.method == "POST" -> {
                val userId = c.user()
                if (c.body.str("roomId").isBlank()) fail(422, "room_required", "A session needs a room")
                val s = create(SESSIONS, j("roomId" to c.body.str("roomId"), "createdBy" to userId, "participantIds" to listOf(userId), "appId" to c.appId))
                s.put("cloudflareSessionId", s.str("id"))
                ok(JsonObject(s + j("createdAt" to millis(s))), "Session created")
            }
            parts.size >= 3 && parts[0] == "sessions" -> {
                val s = need(SESSIONS, parts[1], "session")
                when {
                    parts[2] == "tracks" && parts.size == 4 && c.method == "DELETE" -> {
                        s.put("__tracks", JsonArray(s.arr("__tracks").filter { (it as JsonObject).str("trackId") != parts[3] })); ok(null, "Track stopped")
                    }
                    parts[2] == "tracks" && c.method == "POST" -> {
                        val track = JsonObject(c.body + j("trackId" to c.body.str("trackId").ifBlank { newId() }))
                        s.put("__tracks", JsonArray(s.arr("__tracks") + track))
                        ok(j("sdp" to "", "trackId" to track.str("trackId")), "Track added")
                    }
                    parts[2] == "renegotiate" -> ok(null, "Renegotiated")
                    else -> null
                }
            }
            else -> null
        }
    }

    // ── Attendance: check-in keeps its time so check-out can close it ───────────────────────────
    private fun attendance(c: Call, action: String): Resp? {
        val b = c.body
        fun row() = need(ATTENDANCE, b.str("attendanceId"), "attendance")
        fun mark(m: JsonObject): Rec {
            val found = Db.live(ATTENDANCE).firstOrNull { r -> listOf("userId", "businessId", "attendanceDate").all { r.str(it) == m.str(it) } }
            return found?.let { merge(it, m) } ?: create(ATTENDANCE, m)
        }
        return when (action) {
            "check-in" -> {
                val userId = b.str("userId").ifBlank { c.user() }
                need(BUSINESS, b.str("businessId"), "business")
                if (Db.live(ATTENDANCE).any { it.str("userId") == userId && it.str("businessId") == b.str("businessId") && it.str("checkInTime").isNotBlank() && it.str("checkOutTime").isBlank() }) {
                    fail(409, "already_checked_in", "Check out first")
                }
                ok(create(ATTENDANCE, j("userId" to userId, "businessId" to b.str("businessId"), "storeId" to b.str("storeId"), "attendanceDate" to today(),
                    "checkInTime" to nowIso(), "checkOutTime" to "", "checkInAddress" to b.str("location"), "status" to "PRESENT", "type" to "REGULAR",
                    "approvalStatus" to "AUTO_APPROVED", "markedBy" to userId, "markedByRole" to "SELF")), "Checked in")
            }
            "check-out" -> {
                val r = row()
                if (r.str("checkOutTime").isNotBlank()) fail(409, "already_checked_out", "This attendance is already closed")
                val out = Instant.now()
                val hours = runCatching { Duration.between(Instant.parse(r.str("checkInTime")), out).toMinutes() / 60.0 }.getOrDefault(0.0)
                ok(merge(r, j("checkOutTime" to out.toString(), "checkOutAddress" to b.str("location"), "totalHours" to hours)), "Checked out")
            }
            "create" -> ok(mark(b), "Marked")
            "bulk-mark" -> {
                val rows = b.arr("attendances").filterIsInstance<JsonObject>().map(::mark)
                ok(j("attendances" to rows, "count" to rows.size), "Marked ${rows.size}")
            }
            "retrieve", "team-attendance" -> ok(Db.live(ATTENDANCE).filter { r ->
                listOf("businessId", "userId", "storeId", "attendanceDate").all { b.str(it).isBlank() || r.str(it) == b.str(it) } &&
                    (b.str("fromDate").isBlank() || r.str("attendanceDate") >= b.str("fromDate")) && (b.str("toDate").isBlank() || r.str("attendanceDate") <= b.str("toDate"))
            }.sortedByDescending { it.str("attendanceDate") }.let { if (b.long("limit") > 0) it.take(b.long("limit").toInt()) else it })
            "stats" -> {
                val rows = Db.live(ATTENDANCE).filter { r ->
                    r.str("businessId") == b.str("businessId") && (b.str("userId").isBlank() || r.str("userId") == b.str("userId")) &&
                        r.str("attendanceDate") >= b.str("startDate") && (b.str("endDate").isBlank() || r.str("attendanceDate") <= b.str("endDate"))
                }
                fun count(vararg s: String) = rows.count { it.str("status") in s }.toDouble()
                val present = count("PRESENT", "WORK_FROM_HOME", "ON_DUTY")
                ok(mapOf("totalDays" to rows.size.toDouble(), "presentDays" to present, "absentDays" to count("ABSENT"), "lateDays" to count("LATE"),
                    "halfDays" to count("HALF_DAY"), "leaveDays" to count("ON_LEAVE", "HOLIDAY", "WEEK_OFF"), "totalHours" to rows.sumOf { it.dbl("totalHours") },
                    "attendancePercentage" to if (rows.isEmpty()) 0.0 else (present + count("LATE") + count("HALF_DAY")) * 100 / rows.size))
            }
            "update" -> ok(merge(row(), b.filter { (k, v) -> k != "attendanceId" && v !is JsonNull }), "Updated")
            "regularize" -> ok(merge(row(), j("checkInTime" to b.str("checkInTime"), "checkOutTime" to b.str("checkOutTime"), "notes" to b.str("reason"),
                "isRegularized" to true, "approvalStatus" to "PENDING")), "Regularization requested")
            "delete" -> { markDeleted(row()); ok(null, "Deleted") }
            else -> null
        }
    }

    // ── Shifts: the default one and who works it ────────────────────────────────────────────────
    private fun shift(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "set-default" -> {
                val s = need(SHIFTS, b.str("shiftId"), "shift")
                Db.live(SHIFTS).filter { it.str("businessId") == s.str("businessId") && it.bool("isDefault") == true }.forEach { merge(it, j("isDefault" to false)) }
                ok(merge(s, j("isDefault" to true)), "Default set")
            }
            "assign-users" -> {
                val s = need(SHIFTS, b.str("shiftId"), "shift")
                val ids = b.arr("userIds").map { (it as JsonPrimitive).content }
                val staff = Db.live(EMPLOYEES).filter { it.str("businessId") == s.str("businessId") && it.str("employeeUserId") in ids }
                staff.forEach { merge(it, j("shiftId" to s.str("id"))) }
                ok(j("shiftId" to s.str("id"), "count" to staff.size), "Assigned ${staff.size}")
            }
            else -> null
        }
    }
}
