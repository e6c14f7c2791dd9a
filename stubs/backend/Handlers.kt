// Stand-in for the maker's backend server, which can't be had: the handlers for endpoints whose
// reply is computed (sign-in, tokens, workspace, profiles, compute jobs, commerce arithmetic,
// billing, kill switches, app policy, AI gateway). Everything else goes to the generic CRUD in Store.kt.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Handlers {
    class Otp(val code: String, val expiresAt: Long, var tries: Int = 0)
    class Token(val userId: String, var expiresAt: Long)

    val otps = HashMap<String, Otp>()
    val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    /** User or business id → paid tier; set only by a test (BackendServer.setPaid). */
    val paid = HashMap<String, String>()
    val usage = HashMap<String, Long>()
    val random = SecureRandom()

    private const val USERS = "/api/auth/user"
    private const val BUSINESS = "/api/store"
    private const val CONFIG = "/api/store/config"
    private const val PROFILES = "/api/profile/platform"
    private const val JOBS = "/api/compute/jobs"
    private const val TEMPLATES = "/api/compute/templates"
    private const val SCHEDULES = "/api/compute/schedules"
    private const val LISTINGS = "/api/compute/marketplace/listings"
    private const val LEDGER = "/api/compute/credits/ledger"
    private const val PLANS = "/api/compute/billing/plans"
    private const val SESSIONS = "/api/compute/billing/sessions"
    private const val NODES = "/api/compute/nodes"
    private const val EXECUTIONS = "/api/compute/executions"
    private const val API_KEYS = "/api/compute/api-keys"
    /** The node the stand-in runs every job on itself. */
    private const val NODE = "stand-in-node"
    private const val PRODUCTS = "/api/inventory/product"
    private const val PRICES = "/api/inventory/productPrice"
    private const val CATEGORIES = "/api/inventory/category"
    private const val CART = "/api/cart/items"
    private const val WALLETS = "/api/wallet/wallets"
    private const val WALLET_TXNS = "/api/wallet/transactions"
    private const val GIFT_CARDS = "/api/giftcard"
    private const val GIFT_TXNS = "/api/giftcard/transaction"
    private const val PROGRAMS = "/api/loyalty/program"
    private const val ACCOUNTS = "/api/loyalty/account"
    private const val LOYALTY_TXNS = "/api/loyalty/transaction"
    private const val CATALOG = "/api/admin/feature-catalog"
    private const val MODELS = "/api/ai/admin/models"
    private const val AI_USAGE = "/api/ai/usage"
    private val TERMINAL = setOf("SUCCESS", "FAILED", "CANCELLED", "TIMEOUT")
    val ALLOWANCE = mapOf("FREE" to 100_000L, "PRO" to 2_000_000L, "TEAM" to 10_000_000L)

    private fun tokenTtlMs() = (System.getProperty("seldaro.backend.tokenTtlSeconds")?.toLongOrNull() ?: 3600L) * 1000
    private fun jobStepMs() = System.getProperty("seldaro.backend.jobStepMs")?.toLongOrNull() ?: 300L
    fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()

    /** Empties the stand-in's state and lays the seed rows (business types, built-in template, plans, catalog). */
    fun reset() {
        otps.clear(); tokens.clear(); refreshTokens.clear(); paid.clear(); usage.clear(); SdkHandlers.reset()
        listOf("Retail", "Restaurant", "Services").forEachIndexed { i, name ->
            create("$BUSINESS/type", j("name" to name, "type" to i + 1, "businessTypeId" to i + 1, "kind" to name.uppercase(), "slug" to name.lowercase()))
        }
        create(TEMPLATES, j("name" to "Echo", "description" to "Prints a message", "category" to "UTILITY", "jobType" to "COMMAND",
            "commandTemplate" to "echo", "argsTemplate" to listOf("{{message}}"), "isBuiltin" to true, "reviewStatus" to "draft",
            "parameters" to listOf(j("key" to "message", "label" to "Message", "defaultValue" to "hello", "required" to true))))
        listOf(Triple("FREE", 0L, 100L), Triple("STARTER", 900L, 1_000L), Triple("PRO", 2_900L, 5_000L)).forEach { (tier, cents, credits) ->
            create(PLANS, j("planId" to "plan_${tier.lowercase()}", "tier" to tier, "displayName" to tier.lowercase().replaceFirstChar(Char::uppercase),
                "monthlyPriceUsdCents" to cents, "includedCredits" to credits))
        }
        create(CATALOG, j("key" to "ai_subscription_gate", "enabled" to false))
        create(NODES, j("nodeId" to NODE, "name" to "Stand-in node", "status" to "ONLINE", "platform" to "LINUX", "cpuCores" to 1, "memoryMb" to 512,
            "availableCpu" to 1, "availableMemoryMb" to 512, "labels" to listOf("stand-in"), "agentVersion" to "stand-in"))
    }

    /** The user a bearer token names; a known token past its expiry answers 401 outside the auth routes. */
    fun userForToken(token: String, path: String): String? {
        val t = tokens[token] ?: return null
        if (t.expiresAt > now()) return t.userId
        if (path.startsWith("/api/auth/") || path.startsWith("/api/otp/")) return null
        fail(401, "token_expired", "The access token has expired; refresh it")
    }

    fun route(c: Call): Resp {
        AppHandlers.route(c)?.let { return it }
        val p = c.path
        val b = c.body
        val last = p.substringAfterLast('/')
        SdkHandlers.route(c)?.let { return it }
        CommerceHandlers.route(c)?.let { return it }
        val handled: Resp? = when {
            p == "/app-policy.json" -> appPolicy(c)
            p.startsWith("/api/otp/") -> otp(c, last)
            p.startsWith("/api/auth/") -> auth(c, last)
            p == "$BUSINESS/CREATE_BUSINESS" || p == "$BUSINESS/ONBOARD_BUSINESS" -> createBusiness(c, last == "ONBOARD_BUSINESS")
            p == "$CONFIG/RETRIEVE_BUSINESS_CONFIGURATION" -> ok(configFor(b.str("businessId")))
            p.startsWith("$PROFILES/") -> userPlatformProfile(c, last)
            p == "/api/platforms/profile" -> ok(Db.docs.filterKeys { Regex("/api/platforms/[^/]+/profile").matches(it) }.values.toList())
            p.startsWith("/api/compute/") -> compute(c, p.removePrefix("/api/compute"))
            p.startsWith("/api/v1/media/") -> ComputeMediaHandlers.route(c)
            p.startsWith("/api/cart/") -> cart(b, last)
            p.startsWith("/api/wallet/") -> wallet(b, last)?.let(CommerceHandlers::lowerStatus)
            p.startsWith("$GIFT_CARDS/") -> giftCard(b, last)
            p.startsWith("/api/loyalty/") -> loyalty(b, last)
            p.startsWith("/api/marketplace/") -> marketplace(c, p.removePrefix("/api/marketplace/"))
            p.startsWith("/api/public/storefront/") -> storefront(c, p.removePrefix("/api/public/storefront/").split('/'))
            p == "/api/subscription" && c.method == "GET" -> appSubscription(c.user())
            p == "/api/subscription/checkout" -> appCheckout(c.user())
            p.startsWith("/__billing/checkout/") -> checkoutPage(last)
            p == CATALOG -> catalog(c)
            p.startsWith("/api/ai/") -> ai(c, p.removePrefix("/api/ai"))
            else -> null
        }
        return handled ?: rest(c.method, p, b)
    }

    // ── App policy ───────────────────────────────────────────────────────────────────────────────
    private fun appPolicy(c: Call): Resp {
        if (c.method == "PUT" || c.method == "POST") Db.docs[c.path] = c.body
        return json(200, JsonObject(((Db.docs[c.path] as? JsonObject) ?: j("schema_version" to 1)) + AppHandlers.policyFromCatalog()))
    }

    // ── Sign-in: email/SMS one-time codes, password, tokens ─────────────────────────────────────
    private fun userByContact(email: String, dialCode: String, mobile: String): Rec? = Db.live(USERS).firstOrNull {
        (email.isNotBlank() && it.str("email").equals(email.trim(), true)) ||
            (mobile.isNotBlank() && it.str("mobile") == mobile && it.str("dialCode") == dialCode)
    }

    private fun newUser(c: Call, b: JsonObject): Rec = create(USERS, JsonObject(listOf("name", "mobile", "dialCode", "deviceId", "fcmToken")
        .filter { b.str(it).isNotBlank() }.associateWith { b[it]!! } + j("roleType" to "USER", "status" to "ACTIVE", "appId" to c.appId) +
        (if (b.str("email").isNotBlank()) j("email" to b.str("email").trim().lowercase()) else j())))

    fun session(user: Rec, message: String, vararg extra: Pair<String, Any?>): Resp {
        val token = "at_" + hex(24)
        val refresh = "rt_" + hex(24)
        val expires = now() + tokenTtlMs()
        tokens[token] = Token(user.str("id"), expires)
        refreshTokens[refresh] = user.str("id")
        return ok(user, message, "token" to token, "refreshToken" to refresh, "expiresAt" to Instant.ofEpochMilli(expires).toString(),
            "hasPassword" to user.containsKey("__password"), "verified" to true, *extra)
    }

    private fun otp(c: Call, action: String): Resp? {
        val b = c.body
        val byEmail = action.contains("email", true) || b.str("channel") == "EMAIL"
        val to = if (byEmail) b.str("email").trim().lowercase() else b.str("dialCode") + b.str("mobile")
        return when (action) {
            "send-otp-email", "SEND_OTP" -> {
                if (if (byEmail) !to.contains('@') else b.str("mobile").isBlank()) fail(422, "invalid_recipient", "A valid email address or mobile number is required")
                val code = (100_000 + random.nextInt(900_000)).toString()
                otps[to] = Otp(code, now() + 10 * 60_000)
                println("OTP for $to: $code")
                ok(j("otpId" to newId(), "mobile" to b.str("mobile"), "dialCode" to b.str("dialCode")), "Code sent", "deliveryStatus" to "SENT")
            }
            "verify-otp-email", "VERIFY_OTP" -> {
                val sent = otps[to] ?: fail(400, "otp_not_found", "No code was sent to $to")
                if (sent.expiresAt < now()) { otps.remove(to); fail(400, "otp_expired", "The code has expired; ask for a new one") }
                if (sent.code != b.str("otp").trim()) {
                    if (++sent.tries >= 5) otps.remove(to)
                    fail(400, "invalid_otp", "The code is not correct")
                }
                otps.remove(to)
                SdkHandlers.verified[to] = now() + 10 * 60_000
                val existing = if (byEmail) userByContact(to, "", "") else userByContact("", b.str("dialCode"), b.str("mobile"))
                val user = existing ?: newUser(c, b)
                merge(user, j("verificationStatus" to "VERIFIED"))
                session(user, "Verified", "isNewUser" to (existing == null))
            }
            else -> null
        }
    }

    private fun auth(c: Call, action: String): Resp? {
        val b = c.body
        fun byId(id: String) = Db.byId(USERS, id) ?: fail(404, "user_not_found", "No such user")
        return when (action) {
            "REGISTER" -> {
                if (b.str("email").isBlank() && b.str("mobile").isBlank()) fail(422, "contact_required", "An email address or mobile number is required")
                if (userByContact(b.str("email"), b.str("dialCode"), b.str("mobile")) != null) fail(409, "account_exists", "An account already exists")
                val user = newUser(c, b)
                if (b.str("password").isNotBlank()) user.put("__password", sha256(b.str("password")))
                session(user, "Registered", "isNewUser" to true)
            }
            "LOGIN_EMAIL", "AUTHENTICATE", "VERIFY_PASSWORD" -> {
                val user = userByContact(b.str("email"), b.str("dialCode"), b.str("mobile"))
                if (user == null || user.str("__password").isEmpty() || user.str("__password") != sha256(b.str("password"))) {
                    fail(401, "invalid_credentials", "Wrong email, mobile or password")
                }
                session(user, "Signed in")
            }
            "CHECK_ACCOUNT" -> userByContact(b.str("email"), b.str("dialCode"), b.str("mobile")).let {
                ok(it, if (it == null) "No account" else "Account exists", "hasPassword" to (it?.containsKey("__password") == true))
            }
            "REFRESH_TOKEN" -> {
                val userId = refreshTokens.remove(b.str("refreshToken")) ?: fail(401, "invalid_refresh_token", "Unknown or used refresh token")
                session(byId(userId), "Refreshed")
            }
            "LOGOUT" -> { c.token?.let { tokens[it]?.expiresAt = 0L }; ok(null, "Signed out") }
            "GET_USER" -> ok(byId(b.str("id").ifBlank { c.userId.orEmpty() }))
            "UPDATE_PROFILE", "UPDATE_FCM_TOKEN" -> {
                val user = byId(b.str("id").ifBlank { c.user() })
                merge(user, b.filterKeys { it != "password" && it != "roleType" })
                ok(user, "Updated", "hasPassword" to user.containsKey("__password"))
            }
            "SET_PASSWORD" -> {
                val user = byId(b.str("id").ifBlank { c.user() })
                if (b.str("password").length < 6) fail(422, "weak_password", "The password needs at least 6 characters")
                user.put("__password", sha256(b.str("password")))
                ok(user, "Password set", "hasPassword" to true)
            }
            else -> null
        }
    }

    // ── Workspace and profiles ──────────────────────────────────────────────────────────────────
    private fun createBusiness(c: Call, onboard: Boolean): Resp {
        val b = c.body
        if (b.str("name").isBlank() && b.str("storeName").isBlank()) fail(422, "name_required", "A business name is required")
        val business = create(BUSINESS, b + j("userId" to b.str("userId").ifBlank { c.userId.orEmpty() }))
        val config = configFor(business.str("id"))
        return if (!onboard) ok(business, "Created")
        else json(200, j("status" to "SUCCESS", "message" to "Onboarded", "business" to business, "config" to config, "setupChecklist" to emptyList<Any>()))
    }

    private fun configFor(businessId: String): Rec =
        Db.live(CONFIG).firstOrNull { it.str("businessId") == businessId }
            ?: if (Db.byId(BUSINESS, businessId) != null) create(CONFIG, j("businessId" to businessId))
            else fail(404, "business_not_found", "No business $businessId")

    private fun userPlatformProfile(c: Call, action: String): Resp? {
        val userId = c.user()
        val appId = c.body.str("appId").ifBlank { c.appId }
        val found = Db.live(PROFILES).firstOrNull { it.str("userId") == userId && it.str("appId") == appId }
        val profile = when (action) {
            "CREATE_PLATFORM_PROFILE" -> found?.let { merge(it, c.body) } ?: create(PROFILES, c.body + j("userId" to userId, "appId" to appId))
            "RETRIEVE_PLATFORM_PROFILE" -> found
            else -> return null
        }
        return ok(profile, if (profile == null) "No profile" else "OK", "profileComplete" to (profile != null && profile.str("name").isNotBlank()))
    }

    // ── Compute: jobs, schedules, templates, marketplace, credits, billing ──────────────────────
    private fun log(job: Rec, line: String) { job["__logs"] = JsonArray(job.arr("__logs") + JsonPrimitive("${nowIso()} $line")) }

    private fun job(id: String) = Db.byId(JOBS, id) ?: fail(404, "job_not_found", "No job $id")

    private fun submitJob(b: Map<String, JsonElement>, c: Call): Rec {
        if (b.str("command").isBlank() && b.str("dockerImage").isBlank()) fail(422, "invalid_job", "A job needs a command or a dockerImage")
        val job = create(JOBS, b.filterKeys { !isIdKey(it) || it == "businessId" || it == "userId" || it == "walletId" } +
            j("status" to "QUEUED", "queuedAt" to nowIso(), "exitCode" to -1, "userId" to b.str("userId").ifBlank { c.userId.orEmpty() },
                "type" to b.str("type").ifBlank { b.str("jobType").ifBlank { "COMMAND" } }, "args" to b.arr("args").ifEmpty { b.arr("arguments") }))
        job.put("__t0", now())
        log(job, "queued job ${job.str("id")}")
        return job
    }

    /** Moves a job on with time: QUEUED → RUNNING after one step, → SUCCESS (exit 0) after two. */
    private fun advance(job: Rec): Rec {
        val elapsed = now() - job.long("__t0")
        if (job.str("status") == "QUEUED" && elapsed >= jobStepMs()) {
            merge(job, j("status" to "RUNNING", "startedAt" to nowIso(), "assignedNodeId" to NODE))
            create(EXECUTIONS, j("jobId" to job.str("id"), "nodeId" to NODE, "attemptNumber" to job.long("retryCount") + 1, "status" to "RUNNING",
                "startedAt" to job.str("startedAt")))
            log(job, "running: " + (listOf(job.str("command").ifBlank { job.str("dockerImage") }) + job.arr("args").map { (it as? JsonPrimitive)?.content.orEmpty() }).joinToString(" "))
        }
        if (job.str("status") == "RUNNING" && elapsed >= 2 * jobStepMs()) {
            merge(job, j("status" to "SUCCESS", "exitCode" to 0, "completedAt" to nowIso()))
            log(job, "exit code 0")
            endExecution(job)
        }
        return job
    }

    /** Closes the job's running execution with the job's end state, its log as stdout. */
    private fun endExecution(job: Rec) {
        val e = Db.live(EXECUTIONS).lastOrNull { it.str("jobId") == job.str("id") && it.str("status") == "RUNNING" } ?: return
        val took = runCatching { Instant.parse(job.str("completedAt")).toEpochMilli() - Instant.parse(e.str("startedAt")).toEpochMilli() }.getOrDefault(0L)
        merge(e, j("status" to job.str("status"), "exitCode" to job.long("exitCode"), "completedAt" to job.str("completedAt"), "durationMs" to took,
            "stdout" to job.arr("__logs").joinToString("\n") { (it as JsonPrimitive).content }))
    }

    fun streamFor(method: String, path: String): ((HttpExchange) -> Unit)? {
        ComputeMediaHandlers.streamFor(method, path)?.let { return it }
        val id = Regex("/api/compute/jobs/([^/]+)/logs/stream").matchEntire(path)?.groupValues?.get(1) ?: return null
        return if (method == "GET") { ex -> streamLogs(ex, id) } else null
    }

    /** Server-sent events: one `data:` line per log line, until the job ends. */
    private fun streamLogs(ex: HttpExchange, id: String) {
        if (synchronized(Db) { Db.byId(JOBS, id) } == null) {
            BackendServer.send(ex, json(404, j("status" to "ERROR", "code" to "job_not_found", "message" to "No job $id"))); return
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            var sent = 0
            val deadline = now() + 120_000
            while (true) {
                val (lines, done) = synchronized(Db) {
                    val job = Db.byId(JOBS, id)?.let(::advance)
                    (job?.arr("__logs")?.map { (it as JsonPrimitive).content } ?: emptyList()) to (job == null || job.str("status") in TERMINAL)
                }
                lines.drop(sent).forEach { out.write("data: $it\n\n".toByteArray()) }
                sent = lines.size
                out.flush()
                if (done || now() > deadline) break
                Thread.sleep(50)
            }
        }
    }

    private fun template(id: String) = Db.byId(TEMPLATES, id) ?: fail(404, "template_not_found", "No template $id")

    private fun submitFromTemplate(b: Map<String, JsonElement>, c: Call): Rec {
        val t = template(b.str("templateId"))
        val given = b.obj("parameterValues")
        val values = t.arr("parameters").filterIsInstance<JsonObject>().associate { p ->
            val value = given.str(p.str("key")).ifBlank { p.str("defaultValue") }
            if (value.isBlank() && p.bool("required") == true) fail(422, "missing_parameter", "Parameter '${p.str("key")}' is required")
            p.str("key") to value
        }
        fun fill(s: String) = values.entries.fold(s) { acc, (k, v) -> acc.replace("{{$k}}", v) }
        return submitJob(j(
            "businessId" to b.str("businessId").ifBlank { t.str("businessId") }, "type" to t.str("jobType").ifBlank { "COMMAND" },
            "command" to fill(t.str("commandTemplate")), "args" to t.arr("argsTemplate").map { fill((it as? JsonPrimitive)?.content.orEmpty()) },
            "dockerImage" to t.str("dockerImage"), "environmentVariables" to t.obj("envTemplate").mapValues { fill(it.value.toString().trim('"')) },
            "timeout" to (t.long("defaultTimeout").takeIf { it > 0 } ?: 300_000L), "requiredCpu" to (t.long("defaultCpu").takeIf { it > 0 } ?: 1L),
            "requiredMemoryMb" to (t.long("defaultMemoryMb").takeIf { it > 0 } ?: 512L), "labels" to t.arr("requiredLabels"),
            "priority" to (if (b.containsKey("priority")) b.long("priority") else 5L), "tags" to b.arr("tags"), "source" to "TEMPLATE",
            "metadata" to j("templateId" to t.str("id")),
        ), c)
    }

    private fun compute(c: Call, sub: String): Resp? {
        val b = c.body
        return when (sub) {
            "/jobs/submit" -> ok(submitJob(b, c), "Queued")
            "/jobs/bulk" -> ok(b.arr("jobs").map { submitJob(it as? JsonObject ?: j(), c) }, "Queued")
            "/jobs/retrieve" -> ok(advance(job(b.str("jobId"))))
            "/jobs/list" -> page(Db.live(JOBS).map(::advance).filter { matches(it, b) }, b)
            "/jobs/cancel" -> {
                val job = advance(job(b.str("jobId")))
                if (job.str("status") in TERMINAL) fail(409, "job_finished", "The job already ended (${job.str("status")})")
                merge(job, j("status" to "CANCELLED", "completedAt" to nowIso())); log(job, "cancelled"); endExecution(job)
                ok(job, "Cancelled")
            }
            "/jobs/retry" -> {
                val job = advance(job(b.str("jobId")))
                if (job.str("status") !in setOf("FAILED", "CANCELLED", "TIMEOUT")) fail(409, "not_retryable", "Only a failed or cancelled job can be retried")
                val max = if (job.containsKey("maxRetries")) job.long("maxRetries") else 2L
                if (job.long("retryCount") >= max) fail(409, "retries_exhausted", "The job was already retried $max times")
                merge(job, j("status" to "QUEUED", "retryCount" to job.long("retryCount") + 1, "queuedAt" to nowIso(), "startedAt" to "",
                    "completedAt" to "", "exitCode" to -1, "assignedNodeId" to ""))
                job.put("__t0", now())
                log(job, "queued again (retry ${job.long("retryCount")})")
                ok(job, "Retried")
            }
            "/jobs/stats" -> {
                val all = Db.live(JOBS).map(::advance)
                fun count(vararg s: String) = all.count { it.str("status") in s }
                json(200, j("status" to "SUCCESS", "message" to "OK", "totalJobs" to all.size, "queuedJobs" to count("QUEUED"),
                    "runningJobs" to count("ASSIGNED", "RUNNING"), "completedJobs" to count("SUCCESS"), "failedJobs" to count("FAILED", "TIMEOUT"),
                    "onlineNodes" to Db.live("/api/compute/nodes").count { it.str("status") in setOf("", "ONLINE") },
                    "totalCreditsUsed" to -Db.live(LEDGER).filter { it.str("entryType") == "USE" }.sumOf { it.long("amount") }))
            }
            "/schedules/create" -> {
                if (b.str("cronExpression").trim().split(Regex("\\s+")).size !in 5..6) fail(422, "invalid_cron", "cronExpression needs 5 fields")
                ok(create(SCHEDULES, b + j("status" to "ACTIVE", "userId" to c.userId.orEmpty())), "Created")
            }
            "/schedules/run-now" -> {
                val s = Db.byId(SCHEDULES, b.str("scheduleId")) ?: fail(404, "schedule_not_found", "No schedule ${b.str("scheduleId")}")
                val job = if (s.str("templateId").isNotBlank()) submitFromTemplate(s.filterKeys { it in setOf("templateId", "parameterValues", "priority", "businessId") }, c)
                else submitJob(j("businessId" to s.str("businessId"), "type" to s.str("jobType").ifBlank { "COMMAND" }, "command" to s.str("command"),
                    "args" to s.arr("args"), "dockerImage" to s.str("dockerImage"), "environmentVariables" to s.obj("env"),
                    "priority" to (if (s.containsKey("priority")) s.long("priority") else 5L), "labels" to s.arr("labels"), "source" to "SCHEDULE",
                    "metadata" to j("scheduleId" to s.str("id"))), c)
                merge(s, j("lastRunAt" to nowIso(), "lastJobId" to job.str("id"), "totalRuns" to s.long("totalRuns") + 1))
                ok(job, "Started")
            }
            "/templates/create" -> {
                if (b.str("name").isBlank()) fail(422, "name_required", "A template needs a name")
                ok(create(TEMPLATES, b + j("isBuiltin" to false, "reviewStatus" to "draft", "installCount" to 0, "userId" to c.userId.orEmpty())), "Created")
            }
            "/templates/list" -> ok(Db.live(TEMPLATES).filter {
                val builtin = it.bool("isBuiltin") == true
                (if (builtin) b.bool("includeBuiltin") != false else b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId")) &&
                    (b.str("category").isBlank() || it.str("category") == b.str("category"))
            })
            "/templates/retrieve" -> ok(template(b.str("templateId")))
            "/templates/submit" -> ok(submitFromTemplate(b, c), "Queued")
            "/templates/marketplace/submit" -> {
                val t = template(b.str("templateId"))
                if (t.bool("isBuiltin") == true) fail(409, "builtin_template", "Built-in templates can't be published")
                if (t.str("reviewStatus") in setOf("submitted", "approved")) fail(409, "already_submitted", "The template is already ${t.str("reviewStatus")}")
                ok(merge(t, j("reviewStatus" to "submitted")), "Submitted for review")
            }
            "/templates/marketplace/review" -> {
                val t = template(b.str("templateId"))
                if (t.str("reviewStatus") != "submitted") fail(409, "not_pending", "The template is not awaiting review")
                val approved = b.bool("approve") == true
                ok(merge(t, j("reviewStatus" to if (approved) "approved" else "rejected", "reviewNote" to b.str("note"), "publishedAt" to if (approved) nowIso() else null)), "Reviewed")
            }
            "/templates/marketplace/list" -> ok(Db.live(TEMPLATES).filter {
                it.str("reviewStatus") == "approved" && (b.str("kind").isBlank() || it.str("kind").ifBlank { it.str("category") }.equals(b.str("kind"), true)) &&
                    (b.str("query").isBlank() || (it.str("name") + " " + it.str("description")).contains(b.str("query"), true))
            })
            "/templates/marketplace/install" -> {
                val t = template(b.str("templateId"))
                if (t.str("reviewStatus") != "approved") fail(409, "not_published", "The template is not in the marketplace")
                merge(t, j("installCount" to t.long("installCount") + 1))
                val copy = t.filterKeys { it !in setOf("id", "_id", "templateId", "createdAt", "updatedAt", "v", "installCount", "reviewNote", "publishedAt") }
                ok(create(TEMPLATES, copy + j("businessId" to b.str("businessId"), "userId" to c.userId.orEmpty(), "sourceTemplateId" to t.str("id"),
                    "reviewStatus" to "draft", "isBuiltin" to false, "installCount" to 0)), "Installed")
            }
            "/marketplace/listings/list" -> ok(Db.live(LISTINGS).filter {
                it.str("availability").ifBlank { "AVAILABLE" } == "AVAILABLE" && (b.str("region").isBlank() || it.str("region") == b.str("region")) &&
                    it.long("memoryGb") >= b.long("minMemoryGb") && (b.long("maxPricePerHour") <= 0 || it.long("pricePerHourCredits") <= b.long("maxPricePerHour"))
            }.take(if (b.containsKey("limit")) b.long("limit").toInt() else 50))
            "/marketplace/listings/rent" -> {
                val l = Db.byId(LISTINGS, b.str("listingId")) ?: fail(404, "listing_not_found", "No listing ${b.str("listingId")}")
                if (l.str("availability").ifBlank { "AVAILABLE" } != "AVAILABLE") fail(409, "listing_unavailable", "The listing is ${l.str("availability")}")
                merge(l, j("availability" to "RENTED"))
                json(200, j("status" to "SUCCESS", "message" to "Rented", "listingId" to l.str("id"), "jobId" to b.str("jobId")))
            }
            "/credits/balance" -> {
                val entries = ledger(b)
                val balance = entries.sumOf { it.long("amount") }
                ok(j("businessId" to b.str("businessId"), "userId" to b.str("userId"), "balance" to balance, "freeTierBalance" to 0, "paidBalance" to balance,
                    "lifetimeUsed" to -entries.filter { it.str("entryType") == "USE" }.sumOf { it.long("amount") }))
            }
            "/credits/ledger" -> page(ledger(b), b)
            "/credits/topup" -> {
                val amount = b.long("amount")
                if (amount <= 0) fail(422, "invalid_amount", "A top-up must be positive")
                ok(create(LEDGER, j("businessId" to b.str("businessId"), "userId" to b.str("userId"), "entryType" to "TOPUP", "amount" to amount,
                    "balanceAfter" to ledger(b).sumOf { it.long("amount") } + amount, "description" to "Top-up")), "Topped up")
            }
            "/api-keys/create" -> {
                val raw = "sk_compute_" + hex(24)
                val key = create(API_KEYS, j("businessId" to b.str("businessId"), "userId" to c.userId.orEmpty(), "scope" to "user", "nameLabel" to b.str("name"),
                    "prefix" to raw.take(15), "maxJobsPerHour" to (b["maxJobsPerHour"] ?: 100), "maxConcurrentJobs" to (b["maxConcurrentJobs"] ?: 10),
                    "allowedJobTypes" to b.arr("allowedJobTypes"), "isRevoked" to false))
                key.put("keyId", key.str("id")); key.put("__hash", sha256(raw))
                json(200, j("status" to "SUCCESS", "message" to "Created", "apiKey" to raw, "payload" to key))
            }
            "/api-keys/list" -> ok(Db.live(API_KEYS).filter {
                it.str("userId") == b.str("userId").ifBlank { c.userId.orEmpty() } && (b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId"))
            })
            "/api-keys/revoke" -> {
                val key = Db.live(API_KEYS).firstOrNull { b.str("keyId").isNotBlank() && it.str("keyId") == b.str("keyId") && it.str("userId") == c.userId.orEmpty() }
                    ?: fail(404, "api_key_not_found", "No API key ${b.str("keyId")}")
                ok(merge(key, j("isRevoked" to true)), "Revoked")
            }
            "/nodes/pause", "/nodes/resume", "/nodes/drain", "/nodes/delete", "/nodes/rotate-key" -> {
                val node = Db.byId(NODES, b.str("nodeId")) ?: fail(404, "node_not_found", "No node ${b.str("nodeId")}")
                when (val action = sub.removePrefix("/nodes/")) {
                    "rotate-key" -> {
                        val raw = "nk_" + hex(24)
                        merge(node, j("apiKeyHash" to sha256(raw)))
                        json(200, j("status" to "SUCCESS", "message" to "Key rotated", "payload" to node, "apiKey" to raw))
                    }
                    "delete" -> { markDeleted(node); ok(node, "Deleted") }
                    else -> ok(merge(node, j("status" to mapOf("pause" to "PAUSED", "resume" to "ONLINE", "drain" to "DRAINING")[action])), action)
                }
            }
            "/executions/by-job" -> { job(b.str("jobId")); ok(Db.live(EXECUTIONS).filter { it.str("jobId") == b.str("jobId") }) }
            "/executions/by-node" -> {
                Db.byId(NODES, b.str("nodeId")) ?: fail(404, "node_not_found", "No node ${b.str("nodeId")}")
                ok(Db.live(EXECUTIONS).filter { it.str("nodeId") == b.str("nodeId") }.takeLast(if (b.containsKey("limit")) b.long("limit").toInt() else 50))
            }
            "/schedules/pause", "/schedules/resume", "/schedules/delete" -> {
                val s = Db.byId(SCHEDULES, b.str("scheduleId")) ?: fail(404, "schedule_not_found", "No schedule ${b.str("scheduleId")}")
                if (sub == "/schedules/delete") { markDeleted(s); ok(s, "Deleted") }
                else ok(merge(s, j("status" to if (sub == "/schedules/pause") "PAUSED" else "ACTIVE")), "Updated")
            }
            "/billing/plans" -> ok(Db.live(PLANS))
            "/billing/subscription" -> ok(computeSubscription(b.str("businessId"), b.str("userId").ifBlank { c.userId.orEmpty() }))
            "/billing/checkout" -> {
                val plan = Db.live(PLANS).firstOrNull { it.str("planId") == b.str("planId") } ?: fail(404, "plan_not_found", "No plan ${b.str("planId")}")
                if (plan.str("tier") == "FREE") fail(422, "free_plan", "The free plan needs no checkout")
                val session = checkoutSession(plan.str("tier"), c.userId.orEmpty())
                json(200, j("status" to "SUCCESS", "message" to "Checkout session created", "checkoutUrl" to checkoutUrl(session), "sessionId" to session))
            }
            "/billing/cancel" -> {
                Db.docs["cancel:" + b.str("subscriptionId")] = JsonPrimitive(true)
                json(200, j("status" to "SUCCESS", "message" to "The subscription ends at the end of the period"))
            }
            else -> null
        }
    }

    private fun ledger(b: JsonObject) = Db.live(LEDGER).filter { matches(it, b.filterKeys { k -> k == "businessId" || k == "userId" }) }

    // ── Billing stand-in: unpaid unless a test marks it paid ────────────────────────────────────
    fun period(): Pair<String, String> {
        val start = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        return start.atStartOfDay().toInstant(ZoneOffset.UTC).toString() to start.plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString()
    }

    private fun computeSubscription(businessId: String, userId: String): JsonObject {
        val tier = paid[businessId] ?: paid[userId] ?: "FREE"
        val id = "sub_" + businessId.ifBlank { userId }
        val (start, end) = period()
        return j("subscriptionId" to id, "businessId" to businessId, "userId" to userId, "planId" to "plan_${tier.lowercase()}", "tier" to tier,
            "status" to "ACTIVE", "currentPeriodStart" to start, "currentPeriodEnd" to end, "cancelAtPeriodEnd" to Db.docs.containsKey("cancel:$id"))
    }

    private fun checkoutSession(tier: String, userId: String): String =
        create(SESSIONS, j("id" to "cs_" + hex(12), "tier" to tier, "userId" to userId)).str("id")

    private fun checkoutUrl(session: String) = "http://127.0.0.1:${BackendServer.port}/__billing/checkout/$session"

    private fun checkoutPage(session: String): Resp {
        val s = Db.byId(SESSIONS, session) ?: fail(404, "session_not_found", "No checkout session $session")
        return Resp(200, "Stand-in checkout $session for the ${s.str("tier")} plan. No payment is taken here: the subscription stays " +
            "unpaid until a test calls BackendServer.setPaid(...).\n", "text/plain")
    }

    private fun appSubscription(userId: String): Resp {
        val tier = paid[userId] ?: "FREE"
        val body = mutableMapOf<String, Any?>("tier" to tier, "monthlyTokenAllowance" to ALLOWANCE[tier], "tokensUsedThisMonth" to (usage[userId] ?: 0L))
        if (tier != "FREE") { body["renewsAt"] = period().second; body["stripeCustomerId"] = "cus_stand_in_$userId" }
        return json(200, body)
    }

    private fun appCheckout(userId: String): Resp {
        val tier = paid[userId] ?: "FREE"
        if (tier != "FREE") fail(409, "already_subscribed", "Already on the $tier plan")
        AppHandlers.audit(userId, "checkout_started", "Subscription", "PRO")
        return json(200, j("status" to "SUCCESS", "message" to "Checkout session created", "checkoutUrl" to checkoutUrl(checkoutSession("PRO", userId)),
            "seats" to 1, "quantity" to 1, "unitAmountMinorInr" to 49_900, "totalAmountMinorInr" to 49_900))
    }

    // ── Commerce: cart totals, marketplace cart, storefront, wallet, gift cards, loyalty ────────
    private fun product(id: String): Rec? = Db.byId(PRODUCTS, id) ?: Db.live(PRODUCTS).firstOrNull { id.isNotBlank() && it.str("productId") == id }

    private fun priceOf(priceId: String, field: String? = null): Long = Db.byId(PRICES, priceId)?.let { p ->
        (if (field != null) listOf(field) else listOf("finalPrice", "salePrice", "price")).map { p.long(it) }.firstOrNull { it > 0 }
    } ?: 0L

    private fun cart(b: JsonObject, action: String): Resp? = when (action) {
        "add" -> {
            val qty = if (b.containsKey("quantity")) b.long("quantity") else 1L
            if (qty <= 0) fail(422, "invalid_quantity", "Quantity must be positive")
            val same = Db.live(CART).firstOrNull { r -> listOf("userId", "businessId", "storeId", "productId", "priceId").all { r.str(it) == b.str(it) } }
            json(200, same?.let { merge(it, j("quantity" to it.long("quantity") + qty)) }
                ?: create(CART, b + j("quantity" to qty, "uniqueId" to (b.long("uniqueId").takeIf { it > 0 } ?: now()))))
        }
        "update" -> json(200, merge(target(CART, b) ?: fail(404, "cart_item_not_found", "No such cart item"), b))
        "remove" -> {
            markDeleted(Db.byId(CART, b.str("cartItemId")) ?: fail(404, "cart_item_not_found", "No such cart item"))
            json(200, j("status" to "SUCCESS", "message" to "Removed"))
        }
        "retrieve" -> ok(Db.live(CART).filter { matches(it, b) })
        "clear" -> {
            if (b.str("userId").isBlank()) fail(422, "user_required", "userId is required")
            Db.live(CART).filter { matches(it, b) }.forEach(::markDeleted)
            json(200, j("status" to "SUCCESS", "message" to "Cleared"))
        }
        "total" -> {
            val items = Db.live(CART).filter { matches(it, b) }
            json(200, j("total" to items.sumOf { it.long("quantity") * priceOf(it.str("priceId").ifBlank { product(it.str("productId"))?.str("productPriceId").orEmpty() }) },
                "itemCount" to items.sumOf { it.long("quantity") }))
        }
        else -> null
    }

    private fun marketplace(c: Call, sub: String): Resp? {
        val b = c.body
        val userId = c.userId ?: "anonymous"
        val items = Db.coll("/api/marketplace/cart/$userId")
        fun summary() = json(200, j("items" to items, "subtotal" to items.sumOf { it.long("unitPrice") * it.long("quantity") },
            "totalItems" to items.sumOf { it.long("quantity") }, "currencySymbol" to "₹"))
        fun item(productId: String) = items.firstOrNull { it.str("productId") == productId } ?: fail(404, "not_in_cart", "Product $productId is not in the cart")
        return when {
            sub == "cart" && c.method == "GET" -> summary()
            sub == "cart/add" -> {
                val qty = if (b.containsKey("quantity")) b.long("quantity") else 1L
                if (qty <= 0) fail(422, "invalid_quantity", "Quantity must be positive")
                val p = product(b.str("productId")) ?: fail(404, "product_not_found", "No product ${b.str("productId")}")
                val existing = items.firstOrNull { it.str("productId") == b.str("productId") }
                if (existing != null) existing.put("quantity", existing.long("quantity") + qty)
                else {
                    val storeId = b.str("storeId").ifBlank { p.str("storeId").ifBlank { p.str("businessId") } }
                    items += LinkedHashMap(j("productId" to b.str("productId"), "storeId" to storeId, "storeName" to (Db.byId(BUSINESS, storeId)?.str("name") ?: ""),
                        "productName" to p.str("name"), "imageUrl" to p.str("imageUrl"), "quantity" to qty, "unitPrice" to priceOf(p.str("productPriceId")),
                        "currencyCode" to "INR", "cartId" to userId, "addedAt" to now()))
                }
                summary()
            }
            sub == "cart/update" -> {
                val qty = b.long("quantity")
                if (qty <= 0) items.remove(item(b.str("productId"))) else item(b.str("productId")).put("quantity", qty)
                summary()
            }
            sub.startsWith("cart/remove/") -> { items.remove(item(sub.substringAfterLast('/'))); summary() }
            sub == "cart/clear" -> { items.clear(); summary() }
            sub == "checkout" -> {
                if (items.isEmpty()) fail(422, "cart_empty", "The cart is empty")
                val at = now()
                val order = create("/api/marketplace/orders", j("userId" to userId, "storeId" to items[0].str("storeId"), "storeName" to items[0].str("storeName"),
                    "items" to items.toList(), "subtotal" to items.sumOf { it.long("unitPrice") * it.long("quantity") }, "status" to "PLACED",
                    "itemCount" to items.sumOf { it.long("quantity") }.toInt(), "shippingAddressId" to b.str("shippingAddressId"),
                    "paymentMethod" to b.str("paymentMethod"), "notes" to b.str("notes"), "createdAt" to at, "updatedAt" to at)).also { it.put("orderId", it.str("id")) }
                items.clear()
                json(200, order)
            }
            sub == "orders" -> json(200, Db.live("/api/marketplace/orders").filter { it.str("userId") == userId })
            sub.startsWith("orders/") -> json(200, Db.byId("/api/marketplace/orders", sub.substringAfter('/')) ?: fail(404, "order_not_found", "No such order"))
            else -> null
        }
    }

    private fun storefront(c: Call, segs: List<String>): Resp? {
        val q = JsonObject(c.query.mapValues { JsonPrimitive(it.value) })
        val products = Db.live(PRODUCTS).filter { it.long("isBlacklisted") == 0L }
        fun store(b: Rec) = JsonObject(b + j("name" to b.str("storeName").ifBlank { b.str("name") }))
        fun wire(p: Rec): JsonObject {
            val storeId = p.str("storeId").ifBlank { p.str("businessId") }
            return j("id" to p.str("id"), "name" to p.str("name"), "description" to p.str("description"), "imageUrl" to p.str("imageUrl"),
                "price" to priceOf(p.str("productPriceId"), "price").takeIf { it > 0 }.let { (it ?: priceOf(p.str("productPriceId"))) / 100.0 },
                "salePrice" to priceOf(p.str("productPriceId"), "salePrice") / 100.0, "currencySymbol" to "₹", "storeId" to storeId,
                "storeName" to (Db.byId(BUSINESS, storeId)?.str("name") ?: ""), "category" to p.str("categoryId"),
                "inStock" to (p.long("manageInventory") == 0L || p.long("quantity") > 0),
                "rating" to Db.live("/api/review").filter { it.str("productId") == p.str("id") && it.str("status") != "REJECTED" }.map { it.long("rating") }.average().takeIf { !it.isNaN() }.let { it ?: 0.0 })
        }
        fun categories() = Db.live(CATEGORIES).filter { c.query["businessId"].isNullOrBlank() || it.str("businessId") == c.query["businessId"] }.map { cat ->
            j("id" to cat.str("id"), "name" to cat.str("name"), "image" to cat.str("image"), "productCount" to products.count { it.str("categoryId") == cat.str("id") })
        }
        fun notFound(): Nothing = fail(404, "not_found", "Nothing at ${segs.joinToString("/")}")
        return when {
            segs == listOf("stores") -> page(Db.live(BUSINESS).map(::store), q)
            segs.size == 2 && segs[0] == "stores" -> ok(store(Db.byId(BUSINESS, segs[1]) ?: notFound()))
            segs.size == 3 && segs[0] == "stores" && segs[2] == "products" ->
                page(products.filter { it.str("storeId") == segs[1] || it.str("businessId") == segs[1] }.map(::wire), q)
            segs.size == 2 && segs[0] == "products" -> ok(wire(product(segs[1]) ?: notFound()))
            segs == listOf("categories") -> ok(categories())
            segs == listOf("search") -> page(products.filter { it.str("name").contains(c.query["q"].orEmpty(), true) }.map(::wire), q)
            segs == listOf("featured") -> ok(j("featuredStores" to Db.live(BUSINESS).take(5).map(::store), "featuredProducts" to products.take(10).map(::wire),
                "categories" to categories()))
            else -> null
        }
    }

    private fun wallet(b: JsonObject, action: String): Resp? {
        fun find(id: String) = Db.byId(WALLETS, id) ?: fail(404, "wallet_not_found", "No wallet $id")
        fun active(w: Rec) = w.also { if (it.str("status").ifBlank { "ACTIVE" } != "ACTIVE") fail(409, "wallet_inactive", "The wallet is ${it.str("status")}") }
        fun amount() = b.long("amount").also { if (it <= 0) fail(422, "invalid_amount", "The amount must be positive") }
        fun move(w: Rec, delta: Long, type: String): Rec {
            val before = w.long("balance")
            merge(w, j("balance" to before + delta))
            return create(WALLET_TXNS, j("walletId" to w.str("id"), "amount" to kotlin.math.abs(delta), "type" to type, "category" to type,
                "description" to b.str("description"), "reference" to b.str("reference"), "status" to "COMPLETED",
                "balanceBefore" to before, "balanceAfter" to before + delta))
        }
        fun done(w: Rec, t: Rec, message: String, vararg extra: Pair<String, Any?>) = json(200, j("status" to "SUCCESS", "success" to true,
            "message" to message, "payload" to w, "transactionId" to t.str("id"), "walletId" to w.str("id"), "amount" to t.long("amount"),
            "newBalance" to w.long("balance"), "reference" to t.str("reference"), "createdAt" to t.str("createdAt"), *extra))
        return when (action) {
            "create" -> {
                if (listOf("userId", "businessId", "customerId").all { b.str(it).isBlank() }) fail(422, "owner_required", "A wallet needs an owner")
                ok(create(WALLETS, j("userId" to b.str("userId"), "businessId" to b.str("businessId"), "customerId" to b.str("customerId"),
                    "walletType" to b.str("walletType").ifBlank { "CUSTOMER" }, "walletNumber" to (1..12).joinToString("") { random.nextInt(10).toString() },
                    "balance" to 0, "currencyId" to b.str("currency"), "currencyCode" to b.str("currency"), "currencySymbol" to b.str("currencySymbol"),
                    "status" to "ACTIVE", "isActive" to true)), "Wallet created")
            }
            "add-funds" -> { val w = active(find(b.str("walletId"))); done(w, move(w, amount(), "CREDIT"), "Funds added") }
            "withdraw-funds" -> {
                val w = active(find(b.str("walletId")))
                val amount = amount()
                if (amount > w.long("balance")) fail(422, "insufficient_funds", "The balance ${w.long("balance")} is less than $amount")
                done(w, move(w, -amount, "DEBIT"), "Funds withdrawn")
            }
            "transfer" -> {
                val from = active(find(b.str("fromWalletId")))
                val to = active(find(b.str("toWalletId")))
                if (from === to) fail(422, "same_wallet", "Source and target wallet are the same")
                val amount = amount()
                if (amount > from.long("balance")) fail(422, "insufficient_funds", "The balance ${from.long("balance")} is less than $amount")
                val t = move(from, -amount, "TRANSFER_OUT")
                move(to, amount, "TRANSFER_IN")
                done(from, t, "Transferred", "fromWalletId" to from.str("id"), "toWalletId" to to.str("id"),
                    "fromWalletNewBalance" to from.long("balance"), "toWalletNewBalance" to to.long("balance"))
            }
            "balance" -> ok(find(b.str("walletId")))
            "history", "statement" -> page(Db.live(WALLET_TXNS).filter { it.str("walletId") == b.str("walletId") }, b)
            "retrieve", "retrieve_for_business" -> page(Db.live(WALLETS).filter { matches(it, b) }, b)
            "update" -> ok(merge(find(b.str("walletId").ifBlank { b.str("id") }), b.filterKeys { it != "balance" && !isIdKey(it) }), "Updated")
            "delete" -> {
                val w = find(b.str("walletId").ifBlank { b.str("id") })
                if (w.long("balance") != 0L) fail(409, "wallet_not_empty", "Withdraw the balance first")
                markDeleted(w); ok(w, "Deleted")
            }
            else -> null
        }
    }

    private fun giftCard(b: JsonObject, action: String): Resp? {
        fun card(): Rec = Db.byId(GIFT_CARDS, b.str("giftCardId")) ?: Db.live(GIFT_CARDS).firstOrNull {
            b.str("code").isNotBlank() && it.str("code").equals(b.str("code"), true) && (b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId"))
        } ?: fail(404, "gift_card_not_found", "No such gift card")
        return when (action) {
            "create" -> {
                val g = unwrap(b)
                val initial = g.long("initialBalance")
                if (initial <= 0) fail(422, "invalid_amount", "The initial balance must be positive")
                val code = g.str("code").ifBlank { (1..16).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") }.uppercase()
                if (Db.live(GIFT_CARDS).any { it.str("code") == code }) fail(409, "duplicate_code", "The code $code is taken")
                ok(create(GIFT_CARDS, g + j("code" to code, "currentBalance" to (g.long("currentBalance").takeIf { it > 0 } ?: initial),
                    "status" to g.str("status").ifBlank { "ACTIVE" })), "Created")
            }
            "retrieve", "check_balance" -> ok(card())
            "retrieve_all" -> page(Db.live(GIFT_CARDS).filter { matches(it, b) && (b.str("purchasedBy").isBlank() || it.str("purchasedBy") == b.str("purchasedBy")) }, b)
            "redeem" -> {
                val g = card()
                if (g.str("status") != "ACTIVE") fail(409, "gift_card_inactive", "The gift card is ${g.str("status")}")
                runCatching { Instant.parse(g.str("expiresAt")) }.getOrNull()?.let {
                    if (it.isBefore(Instant.now())) fail(409, "gift_card_expired", "The gift card expired at $it")
                }
                val amount = b.long("amount")
                if (amount <= 0) fail(422, "invalid_amount", "The amount must be positive")
                val balance = g.long("currentBalance")
                if (amount > balance) fail(422, "insufficient_balance", "The gift card holds $balance")
                merge(g, j("currentBalance" to balance - amount, "status" to if (balance == amount) "REDEEMED" else "ACTIVE"))
                ok(create(GIFT_TXNS, j("businessId" to g.str("businessId"), "giftCardId" to g.str("id"), "type" to "REDEEM", "amount" to amount,
                    "balanceAfter" to balance - amount, "referenceType" to b.str("referenceType"), "referenceId" to b.str("referenceId"),
                    "performedBy" to b.str("performedBy"))), "Redeemed")
            }
            "disable" -> ok(merge(card(), j("status" to "DISABLED")), "Disabled")
            "transactions" -> page(Db.live(GIFT_TXNS).filter { it.str("giftCardId") == b.str("giftCardId") }, b)
            else -> null
        }
    }

    private fun loyalty(b: JsonObject, action: String): Resp? {
        fun program(): Rec = Db.byId(PROGRAMS, b.str("programId")) ?: fail(404, "program_not_found", "No loyalty program ${b.str("programId")}")
        fun account(): Rec = Db.live(ACCOUNTS).firstOrNull { a -> listOf("businessId", "customerId", "programId").all { a.str(it) == b.str(it) } }
            ?: fail(404, "not_enrolled", "The customer is not enrolled")
        fun tier(p: Rec, lifetime: Long) = p.arr("tiers").filterIsInstance<JsonObject>().filter { it.long("minPoints") <= lifetime }.maxByOrNull { it.long("minPoints") }
        fun Rec.num(k: String, default: Double) = if (containsKey(k)) dbl(k) else default
        fun entry(a: Rec, type: String, points: Long, money: Long) = create(LOYALTY_TXNS, j("businessId" to a.str("businessId"),
            "accountId" to a.str("id"), "customerId" to a.str("customerId"), "programId" to a.str("programId"), "type" to type, "points" to points,
            "balanceAfter" to a.long("pointsBalance"), "referenceType" to b.str("referenceType"), "referenceId" to b.str("referenceId"),
            "description" to b.str("description"), "currencyAmount" to money))
        return when (action) {
            "create_program" -> {
                val p = unwrap(b)
                if (p.str("name").isBlank()) fail(422, "name_required", "A program needs a name")
                ok(create(PROGRAMS, p + j("tierCount" to p.arr("tiers").size)), "Created")
            }
            "update_program" -> ok(merge(program(), unwrap(b).filterKeys { !isIdKey(it) || it == "businessId" }), "Updated")
            "retrieve_program" -> ok(Db.byId(PROGRAMS, b.str("programId"))
                ?: Db.live(PROGRAMS).firstOrNull { b.str("businessId").isNotBlank() && it.str("businessId") == b.str("businessId") }
                ?: fail(404, "program_not_found", "No loyalty program"))
            "enroll" -> {
                val p = program()
                if (p.bool("isActive") == false) fail(409, "program_inactive", "The program is not active")
                ok(runCatching { account() }.getOrNull() ?: create(ACCOUNTS, j("businessId" to b.str("businessId"), "customerId" to b.str("customerId"),
                    "programId" to b.str("programId"), "pointsBalance" to 0, "lifetimePoints" to 0, "currentTier" to (tier(p, 0)?.str("name") ?: ""),
                    "isActive" to true)), "Enrolled")
            }
            "account", "balance" -> ok(account())
            "earn" -> {
                val p = program()
                val a = account()
                val money = b.long("currencyAmount")
                if (money <= 0) fail(422, "invalid_amount", "The purchase amount must be positive")
                val multiplier = tier(p, a.long("lifetimePoints"))?.dbl("multiplier")?.takeIf { it > 0 } ?: 1.0
                val points = floor(money / 100.0 * p.num("pointsPerCurrencyUnit", 1.0) * multiplier).toLong()
                val lifetime = a.long("lifetimePoints") + points
                val newTier = tier(p, lifetime)?.str("name") ?: a.str("currentTier")
                merge(a, j("pointsBalance" to a.long("pointsBalance") + points, "lifetimePoints" to lifetime, "currentTier" to newTier))
                if (newTier != a.str("currentTier")) a.put("tierUpdatedAt", nowIso())
                ok(entry(a, "EARN", points, money), "Earned $points points", "account" to a)
            }
            "redeem" -> {
                val p = program()
                val a = account()
                val points = b.long("points")
                val minimum = if (p.containsKey("minimumRedemptionPoints")) p.long("minimumRedemptionPoints") else 100L
                if (points <= 0) fail(422, "invalid_points", "Points must be positive")
                if (points < minimum) fail(422, "below_minimum", "At least $minimum points must be redeemed")
                if (points > a.long("pointsBalance")) fail(422, "insufficient_points", "The account holds ${a.long("pointsBalance")} points")
                merge(a, j("pointsBalance" to a.long("pointsBalance") - points))
                ok(entry(a, "REDEEM", points, (points * p.num("currencyUnitsPerPoint", 0.01) * 100).roundToLong()), "Redeemed $points points", "account" to a)
            }
            "history" -> page(Db.live(LOYALTY_TXNS).filter { matches(it, b) }, b)
            "upgrade_tier" -> { val a = account(); ok(merge(a, j("currentTier" to (tier(program(), a.long("lifetimePoints"))?.str("name") ?: a.str("currentTier"))))) }
            else -> null
        }
    }

    // ── Kill-switch catalog and AI gateway ──────────────────────────────────────────────────────
    private fun catalog(c: Call): Resp {
        c.user()
        if (c.method == "GET") return json(200, j("status" to "SUCCESS", "payload" to Db.live(CATALOG)))
        val key = c.body.str("key").ifBlank { fail(422, "key_required", "A flag needs a key") }
        AppHandlers.audit(c.userId, "feature_flag_set", "FeatureFlag", key, "enabled=${c.body.bool("enabled")}")
        return ok(Db.live(CATALOG).firstOrNull { it.str("key") == key }?.let { merge(it, c.body) } ?: create(CATALOG, c.body), "Saved")
    }

    private fun ai(c: Call, sub: String): Resp? {
        val b = c.body
        return when {
            sub == "/chat" -> chat(c)
            sub == "/admin/models" && c.method == "GET" -> { c.user(); ok(Db.live(MODELS).sortedBy { it.str("modelId") }) }
            sub == "/admin/models" -> {
                c.user()
                val id = b.str("modelId").trim()
                if (id.isBlank()) fail(422, "invalid_model", "modelId is required")
                if (b.long("contextWindowTokens") < 0) fail(422, "invalid_model", "contextWindowTokens can't be negative")
                AppHandlers.audit(c.userId, "gateway_model_saved", "AiGatewayModel", id)
                ok(Db.live(MODELS).firstOrNull { it.str("modelId") == id }?.let { merge(it, b) } ?: create(MODELS, b), "Saved")
            }
            sub.startsWith("/admin/models/") && c.method == "DELETE" -> {
                c.user()
                val id = sub.removePrefix("/admin/models/")
                val model = Db.live(MODELS).firstOrNull { it.str("modelId") == id } ?: fail(404, "unknown_model", "No model $id")
                AppHandlers.audit(c.userId, "gateway_model_disabled", "AiGatewayModel", id)
                ok(merge(model, j("enabled" to false)), "Disabled")
            }
            sub == "/models" && c.method == "GET" -> ok(Db.live(MODELS).filter { it.bool("enabled") != false })
            else -> null
        }
    }

    /** OpenAI-style chat: a stand-in reply (the prompt echoed), streamed as SSE, counted against the monthly allowance. */
    private fun chat(c: Call): Resp {
        val userId = c.user()
        val tier = paid[userId] ?: "FREE"
        val used = usage[userId] ?: 0L
        if (tier == "FREE" && used >= ALLOWANCE.getValue("FREE")) fail(402, "subscription_limit", "The free monthly allowance is used up; upgrade to go on")
        val messages = c.body.arr("messages").filterIsInstance<JsonObject>()
        val prompt = messages.lastOrNull { it.str("role") == "user" }?.let { m ->
            (m["content"] as? JsonArray)?.filterIsInstance<JsonObject>()?.filter { it.str("type") == "text" }?.joinToString(" ") { it.str("text") } ?: m.str("content")
        }.orEmpty()
        val reply = "Stand-in reply to: $prompt"
        val input = messages.sumOf { it["content"].toString().length } / 4L
        usage[userId] = used + input + reply.length / 4 + 1
        create(AI_USAGE, j("userId" to userId, "appId" to c.appId, "model" to c.body.str("model"), "vendor" to "stand-in",
            "inputTokens" to input, "outputTokens" to reply.length / 4, "finishReason" to "stop", "source" to "chat"))
        // A body with no "stream" field gets the streamed SSE reply here, since only an explicit
        // false takes this branch; the OpenAI chat completions API does the opposite and streams
        // only when stream is true.
        if (c.body.bool("stream") == false) {
            // This non-streamed reply carries only object, model and choices; an OpenAI chat
            // completion also carries id, created and a usage block with token counts, so client
            // code that reads those gets nothing from this stub.
            return json(200, j("object" to "chat.completion", "model" to c.body.str("model"),
                "choices" to listOf(j("index" to 0, "message" to j("role" to "assistant", "content" to reply), "finish_reason" to "stop"))))
        }
        // Each chunk here holds only a choices array with a content delta, and no chunk carries a
        // finish_reason; OpenAI stream chunks also carry id, object "chat.completion.chunk",
        // created and model, and the last content chunk sets finish_reason before the [DONE] line.
        val events = reply.split(" ").mapIndexed { i, word ->
            "data: " + j("choices" to listOf(j("index" to 0, "delta" to j("content" to if (i == 0) word else " $word")))) + "\n\n"
        }
        return Resp(200, events.joinToString("") + "data: [DONE]\n\n", "text/event-stream")
    }
}
