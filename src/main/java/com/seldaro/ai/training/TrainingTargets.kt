package com.seldaro.ai.training

/**
 * Settings keys for the configured training targets and plain endpoint/name validation.
 * Endpoints and names are inert config; only the per-target bearer token ([credentialKeyFor])
 * is a secret.
 */
object TrainingTargets {

    /** Settings key for the configured-targets JSON. */
    const val SETTINGS_KEY = "training_targets_json"

    /** Secret-store key prefix for a target's bearer token. */
    const val CREDENTIAL_KEY_PREFIX = "training_target_token_"

    /** The secret-store key that holds the bearer token for the target named [name]. */
    fun credentialKeyFor(name: String): String = CREDENTIAL_KEY_PREFIX + name

    /**
     * One leading letter or digit plus 0–31 more characters gives the 1–32 length that NAME_RULE
     * states.
     */
    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,31}")
    /**
     * The host excludes '/', '?', '#' and '@', so user-info, query and fragment never match.
     */
    private val ENDPOINT = Regex("https?://[^\\s/?#@]+(:[0-9]{1,5})?(/[^\\s?#]*)?")
    private const val NAME_RULE = "a target name is 1–32 letters, digits, '_' or '-', " +
        "starting with a letter or digit"

    /** Null when [name] is a valid target name; a human reason otherwise. */
    fun nameError(name: String): String? =
        if (NAME.matches(name)) null else NAME_RULE

    /**
     * Trim and canonicalize into `scheme://host[:port][/path]` (no trailing slash). Throws a
     * human-readable reason when the URL shape is wrong.
     */
    fun normalizeEndpoint(endpoint: String): String {
        val trimmed = endpoint.trim().trimEnd('/')
        require(ENDPOINT.matches(trimmed)) {
            "a target endpoint is http(s)://host:port, e.g. http://127.0.0.1:29280 (got '$endpoint')"
        }
        return trimmed
    }
}
