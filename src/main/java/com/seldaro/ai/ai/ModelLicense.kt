package com.seldaro.ai.ai

/**
 * Normalized model license, derived from heterogeneous license strings.
 * Models whose license has [requiresAcceptance] set need the user's
 * acceptance.
 *
 * The [display] string is the short label shown for the license.
 */
enum class ModelLicense(val display: String, val requiresAcceptance: Boolean, val url: String?) {
    APACHE_2("Apache-2.0", requiresAcceptance = false, url = "https://www.apache.org/licenses/LICENSE-2.0"),
    MIT("MIT", requiresAcceptance = false, url = "https://opensource.org/license/mit"),
    LLAMA_COMMUNITY("Llama Community", requiresAcceptance = true, url = "https://www.llama.com/llama3/license/"),
    GEMMA("Gemma", requiresAcceptance = true, url = "https://ai.google.dev/gemma/terms"),
    QWEN("Qwen", requiresAcceptance = false, url = "https://huggingface.co/Qwen"),
    /** Research-only Qwen license (non-commercial). */
    QWEN_RESEARCH("Qwen Research (non-commercial)", requiresAcceptance = true, url = "https://huggingface.co/Qwen/Qwen2.5-Coder-3B-Instruct-GGUF/blob/main/LICENSE"),
    /** CC-BY family without NonCommercial / NoDerivatives restrictions. */
    CC_BY("CC-BY", requiresAcceptance = false, url = "https://creativecommons.org/licenses/by/4.0/"),
    /** Restricted Creative Commons variants. */
    CC_RESTRICTED("CC (NonCommercial / NoDerivatives)", requiresAcceptance = true, url = "https://creativecommons.org/licenses/"),
    /** Gated download; access requires acceptance. */
    GATED("Gated — acceptance required", requiresAcceptance = true, url = null),
    /** Proprietary / commercial-license restricted. */
    PROPRIETARY("Proprietary", requiresAcceptance = true, url = null),
    /** Fallback when the license isn't recognised. */
    UNKNOWN("Unknown license", requiresAcceptance = true, url = null);

    companion object {
        /**
         * Best-effort mapping from license slugs. Case-insensitive and
         * whitespace-tolerant. Unrecognised slugs fall back to a fuzzy
         * match, then to [UNKNOWN]; explicit "other" tags map to [UNKNOWN].
         */
        fun fromSlug(slug: String?): ModelLicense {
            // Lowercasing and trimming first lets " MIT " or "Apache-2.0" hit the exact cases. A
            // blank slug trims to "" and maps to UNKNOWN.
            val s = slug?.lowercase()?.trim()
            return when (s) {
                // A missing slug gives UNKNOWN, whose requiresAcceptance is true, so absent
                // license data always needs acceptance.
                null -> UNKNOWN
                "apache-2.0", "apache2.0", "apache" -> APACHE_2
                "mit" -> MIT
                "llama-community", "llama2", "llama3", "llama3.1", "llama3.2", "llama3.3" -> LLAMA_COMMUNITY
                "gemma" -> GEMMA
                "qwen", "tongyi-qianwen"                                  -> QWEN
                "qwen-research", "qwen-research-license"                  -> QWEN_RESEARCH
                "cc-by-4.0", "cc-by", "cc-by-sa-4.0" -> CC_BY
                "", "unknown", "other" -> UNKNOWN
                else -> fuzzyMatch(s)
            }
        }

        private fun fuzzyMatch(slug: String): ModelLicense = when {
            // This is checked before "cc-by" so restricted variants win: "cc-by-nc-4.0" contains
            // both and maps to CC_RESTRICTED. Any slug containing "-nc" or "-nd" lands here.
            slug.contains("-nc") || slug.contains("-nd") -> CC_RESTRICTED
            // Other cc-by slugs with no exact case, such as "cc-by-3.0", map to CC_BY.
            slug.contains("cc-by") -> CC_BY
            else -> UNKNOWN
        }
    }
}
