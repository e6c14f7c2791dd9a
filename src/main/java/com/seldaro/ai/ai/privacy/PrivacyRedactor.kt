package com.seldaro.ai.ai.privacy

/**
 * One redaction pattern. [secret] rules catch credentials (kept in every mode); the others catch
 * personal data (kept only when all PII is redacted).
 */
data class RedactionRule(
    val name: String,
    val pattern: Regex,
    val secret: Boolean,
)

/** How many matches of the rule [rule] were replaced in one text. */
data class RedactionEvent(
    val rule: String,
    val count: Int,
)

/** The redacted [text] and what was replaced in it. */
data class RedactionResult(
    val text: String,
    val events: List<RedactionEvent>,
) {
    val isClean: Boolean get() = events.isEmpty()
}

/**
 * Client-side redaction of secrets and personal data before text leaves the device. Each match is
 * replaced by `[REDACTED:<rule>]`; rules run in order, so a span caught by an earlier rule is not
 * matched again by a later one.
 */
object PrivacyRedactor {

    val DEFAULT_RULES: List<RedactionRule> = listOf(
        RedactionRule(
            "private_key",
            Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
            secret = true,
        ),
        RedactionRule("aws_access_key", Regex("\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b"), secret = true),
        RedactionRule("github_token", Regex("\\bgh[pousr]_[A-Za-z0-9]{36,}\\b"), secret = true),
        RedactionRule("api_key", Regex("\\bsk-(?:ant-|proj-)?[A-Za-z0-9_-]{20,}\\b"), secret = true),
        RedactionRule("google_api_key", Regex("\\bAIza[0-9A-Za-z_-]{35}\\b"), secret = true),
        RedactionRule("slack_token", Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}\\b"), secret = true),
        RedactionRule("jwt", Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b"), secret = true),
        RedactionRule("bearer_token", Regex("(?i)\\bbearer\\s+[A-Za-z0-9._~+/-]{16,}=*"), secret = true),
        RedactionRule(
            "password",
            Regex("(?i)\\b(?:password|passwd|pwd|secret|api[_-]?key|token)\\s*[:=]\\s*[\"']?(?!\\[REDACTED)[^\\s\"']{4,}[\"']?"),
            secret = true,
        ),
        RedactionRule("email", Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"), secret = false),
        RedactionRule("credit_card", Regex("\\b(?:\\d[ -]?){12,18}\\d\\b"), secret = false),
        RedactionRule("ssn", Regex("\\b\\d{3}-\\d{2}-\\d{4}\\b"), secret = false),
        RedactionRule("phone", Regex("(?<![\\w.])\\+?\\d{1,3}[ .-]?\\(?\\d{2,4}\\)?[ .-]\\d{3,4}[ .-]\\d{3,4}\\b"), secret = false),
        RedactionRule("ipv4", Regex("\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b"), secret = false),
    )

    /** Only the credential rules of [DEFAULT_RULES]. */
    fun secretsOnly(): List<RedactionRule> = DEFAULT_RULES.filter { it.secret }

    fun redact(text: String, rules: List<RedactionRule> = DEFAULT_RULES): RedactionResult {
        var out = text
        val events = mutableListOf<RedactionEvent>()
        for (rule in rules) {
            var count = 0
            out = rule.pattern.replace(out) {
                count++
                "[REDACTED:${rule.name}]"
            }
            if (count > 0) events += RedactionEvent(rule.name, count)
        }
        return RedactionResult(out, events)
    }
}
