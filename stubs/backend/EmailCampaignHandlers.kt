// Stand-in for the maker's backend server, which can't be had: email (`/api/email/...`) and customer segments
// (`/api/campaign/..._SEGMENT(S)`). No mail leaves it: a send is recorded as a log (one a recipient for a marketing
// campaign, sent to the recipients the campaign stores: addresses, or subscriber lists expanded to their subscribed
// members), and campaign stats are counted from those logs. Subscribers are one record an address and business.
// Segments are kept apart from the campaigns they would otherwise share `/api/campaign` with. Everything else under
// these paths (templates, log and campaign reads) is the generic CRUD in Store.kt.
package stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object EmailCampaignHandlers {
    private const val LOGS = "/api/email/log"
    private const val TEMPLATES = "/api/email/template"
    private const val MARKETING = "/api/email/marketing"
    private const val SUBSCRIBERS = "$MARKETING/subscriber"
    private const val CAMPAIGNS = "$MARKETING/campaign"
    private const val SEGMENTS = "/api/campaign/segment"

    fun route(c: Call): Resp? {
        if (c.method != "POST") return null
        val b = c.body
        return when (c.path) {
            "/api/email/send" -> send(b)
            "$MARKETING/template/retrieve" -> page(Db.live("$MARKETING/template").filter { matches(it, b) &&
                (b.bool("isActive") == null || (it.bool("isActive") ?: true) == b.bool("isActive")) }, b)
            "$SUBSCRIBERS/subscribe" -> {
                val now = nowIso()
                val fields = j("isSubscribed" to true, "subscribedAt" to now, "unsubscribedAt" to "")
                val rec = subscriber(b)?.let { merge(it, b.filterKeys { k -> k != "email" } + fields + j("lists" to (it.strings("lists") + b.strings("lists")).distinct())) }
                ok(rec ?: create(SUBSCRIBERS, b + fields), "Subscribed")
            }
            "$SUBSCRIBERS/unsubscribe" -> ok(merge(subscriber(b) ?: notFound("subscriber", b.str("email")),
                j("isSubscribed" to false, "unsubscribedAt" to nowIso())), "Unsubscribed")
            "$SUBSCRIBERS/retrieve" -> page(Db.live(SUBSCRIBERS).filter { s -> s.str("businessId") == b.str("businessId") &&
                (b.str("list").isBlank() || b.str("list") in s.strings("lists")) &&
                (b.bool("isSubscribed") == null || (s.bool("isSubscribed") ?: true) == b.bool("isSubscribed")) }, b)
            "$CAMPAIGNS/create" -> {
                Db.byId("$MARKETING/template", b.str("templateId")) ?: notFound("template", b.str("templateId"))
                ok(create(CAMPAIGNS, b + j("status" to "DRAFT")), "Created")
            }
            "$CAMPAIGNS/send" -> sendCampaign(b)
            "$CAMPAIGNS/cancel" -> {
                val campaign = campaign(b)
                if (campaign.str("status") in setOf("SENT", "CANCELLED")) fail(409, "invalid_state", "The campaign is ${campaign.str("status")}")
                ok(merge(campaign, j("status" to "CANCELLED")), "Cancelled")
            }
            "$CAMPAIGNS/stats" -> stats(campaign(b))
            "/api/campaign/CREATE_SEGMENT" -> ok(create(SEGMENTS, b), "Created")
            "/api/campaign/RETRIEVE_SEGMENTS" -> page(Db.live(SEGMENTS).filter { matches(it, b) }, b)
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    private fun Map<String, JsonElement>.strings(k: String) = arr(k).mapNotNull { (it as? JsonPrimitive)?.content }

    private fun subscriber(b: JsonObject) = Db.live(SUBSCRIBERS).lastOrNull { it.str("businessId") == b.str("businessId") && it.str("email").equals(b.str("email"), true) }

    private fun campaign(b: JsonObject) = Db.byId(CAMPAIGNS, b.str("id"))?.takeIf { b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId") }
        ?: notFound("campaign", b.str("id"))

    /** One email, recorded as sent: the subject is the request's, else its template's, with `{{name}}` filled from the variables. */
    private fun send(b: JsonObject): Resp {
        if ('@' !in b.str("to")) fail(422, "invalid_recipient", "Not an email address: ${b.str("to")}")
        val template = b.str("templateName").takeIf { it.isNotBlank() }?.let { name ->
            Db.live(TEMPLATES).lastOrNull { it.str("name") == name && (b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId")) }
                ?: notFound("template", name)
        }
        val vars = b.obj("variables")
        val subject = b.str("subject").ifBlank { template?.str("subject").orEmpty() }
            .replace(Regex("""\{\{\s*([\w-]+)\s*\}\}""")) { m -> vars.str(m.groupValues[1]).ifEmpty { m.value } }
        val log = create(LOGS, b.filterKeys { it in setOf("to", "templateName", "businessId", "userId") } + j("subject" to subject,
            "status" to "SENT", "provider" to "stand-in", "messageId" to newId()))
        return json(200, j("status" to "SUCCESS", "message" to "Sent", "logId" to log.str("id")))
    }

    /** The addresses a campaign goes to: its addresses as they are, and each list name as the list's subscribed members. */
    private fun recipients(campaign: Rec): List<String> = campaign.strings("recipientList").flatMap { r ->
        if ('@' in r) listOf(r)
        else Db.live(SUBSCRIBERS).filter { it.str("businessId") == campaign.str("businessId") && r in it.strings("lists") && it.bool("isSubscribed") != false }
            .map { it.str("email") }
    }.distinctBy { it.lowercase() }

    private fun sendCampaign(b: JsonObject): Resp {
        val campaign = campaign(b)
        val status = campaign.str("status").ifBlank { "DRAFT" }
        if (status !in setOf("DRAFT", "SCHEDULED", "PAUSED", "SENDING")) fail(409, "invalid_state", "The campaign is $status")
        val to = recipients(campaign)
        if (to.isEmpty()) fail(422, "no_recipients", "The campaign has no recipients to send to")
        val subject = Db.byId("$MARKETING/template", campaign.str("templateId"))?.str("subject").orEmpty()
        to.forEach { create(LOGS, j("to" to it, "subject" to subject, "status" to "SENT", "provider" to "stand-in", "messageId" to newId(),
            "businessId" to campaign.str("businessId"), "campaignId" to campaign.str("id"))) }
        return ok(merge(campaign, j("status" to "SENT", "sentAt" to nowIso())), "Sent")
    }

    /** Counted from the campaign's logs; no mail leaves the stand-in, so none is opened or clicked and both rates stay 0. */
    private fun stats(campaign: Rec): Resp {
        val logs = Db.live(LOGS).filter { it.str("campaignId") == campaign.str("id") }
        val sent = logs.count { it.str("status") in setOf("SENT", "DELIVERED") }
        return json(200, j("status" to "SUCCESS", "message" to "OK", "totalRecipients" to if (logs.isEmpty()) recipients(campaign).size else logs.size,
            "sentCount" to sent, "openRate" to 0.0, "clickRate" to 0.0))
    }

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap(this).apply { putAll(other) })
}
