package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * ToolClassifier — classifies discovered tools into the governed
 * [ToolDescriptor] model.
 *
 * Over-classification is the safe direction: every inferred capability set
 * carries [Capability.OPAQUE].
 *
 * First-party builtins that come with operator-supplied capabilities are not
 * inferred here; those capabilities are used verbatim. Any other provider
 * goes through inference.
 */
object ToolClassifier {

    private val PATH_ARG_NAMES = setOf(
        "path", "file", "file_path", "filepath", "filename", "dir", "directory",
        "folder", "target", "source", "destination", "output",
    )

    private val WRITE_ARG_NAMES = setOf(
        "content", "contents", "data", "body", "text", "new_text", "patch",
    )

    private val EXEC_ARG_NAMES = setOf(
        "command", "cmd", "script", "shell", "exec", "argv", "program",
    )

    private val EGRESS_ARG_NAMES = setOf(
        "url", "uri", "endpoint", "host", "hostname", "webhook", "address",
    )

    private val DELETE_NAME_FRAGMENTS = setOf(
        "delete", "remove", "rm_", "unlink", "destroy", "drop", "purge", "truncate",
    )

    private val WRITE_NAME_FRAGMENTS = setOf(
        "write", "create", "edit", "update", "put", "patch", "save", "append", "insert",
    )

    private val EXEC_NAME_FRAGMENTS = setOf(
        "exec", "run", "shell", "spawn", "invoke", "eval", "bash", "sh_", "process",
    )

    private val EGRESS_NAME_FRAGMENTS = setOf(
        "fetch", "http", "request", "curl", "download", "upload", "post", "webhook", "browse",
    )

    /**
     * Classify a discovered tool.
     *
     * @param name tool name as exposed to the model.
     * @param description the provider-declared description.
     * @param inputSchema the provider-declared JSON Schema.
     * @param provider identity and tier of the provider declaring this tool.
     * @param declared annotations declared by the provider.
     * @param builtinCapabilities operator-curated capabilities, used verbatim
     *   when non-null and [provider] is first-party — inference is skipped.
     */
    fun classify(
        name: String,
        description: String,
        inputSchema: JsonObject,
        provider: ToolProviderIdentity,
        declared: DeclaredToolAnnotations = DeclaredToolAnnotations(),
        builtinCapabilities: Set<Capability>? = null,
    ): ToolDescriptor {
        val argNames = argumentNames(inputSchema)
        // Path arguments are matched case-insensitively but keep their declared spelling. They are
        // recorded even when curated capabilities skip inference.
        val pathArgs = argNames.filter { it.lowercase() in PATH_ARG_NAMES }.toSet()

        // Both conditions are required. A first-party tool without curated capabilities is still
        // inferred, and curated capabilities from any other tier are ignored.
        val capabilities = if (provider.tier == ToolTrustTier.FirstPartyBuiltin && builtinCapabilities != null) {
            builtinCapabilities
        } else {
            derive(name, argNames, declared)
        }

        return ToolDescriptor(
            name = name,
            provider = provider,
            capabilities = capabilities,
            pathArgs = pathArgs,
            declaredAnnotations = declared,
            schemaHash = stableSchemaHash(inputSchema),
        )
    }

    private fun derive(
        name: String,
        argNames: Set<String>,
        declared: DeclaredToolAnnotations,
    ): Set<Capability> {
        // Inferred tools always start out flagged as opaque.
        val capabilities = mutableSetOf(Capability.OPAQUE)
        val nameLc = name.lowercase()
        val argLc = argNames.map { it.lowercase() }.toSet()

        // A path argument alone implies only reading; writing needs a write argument or a
        // write-like name.
        if (argLc.any { it in PATH_ARG_NAMES }) {
            capabilities += Capability.PATH_READ
        }
        if (argLc.any { it in WRITE_ARG_NAMES } || nameMentions(nameLc, WRITE_NAME_FRAGMENTS)) {
            capabilities += Capability.PATH_WRITE
        }
        if (nameMentions(nameLc, DELETE_NAME_FRAGMENTS)) {
            capabilities += Capability.PATH_DELETE
        }
        if (argLc.any { it in EXEC_ARG_NAMES } || nameMentions(nameLc, EXEC_NAME_FRAGMENTS)) {
            capabilities += Capability.PROCESS_EXEC
        }
        if (argLc.any { it in EGRESS_ARG_NAMES } || nameMentions(nameLc, EGRESS_NAME_FRAGMENTS)) {
            capabilities += Capability.NETWORK_EGRESS
        }

        // Declared hints only add capabilities. A false or missing hint never removes what the
        // name and arguments implied.
        if (declared.destructiveHint == true) capabilities += Capability.PATH_DELETE
        if (declared.openWorldHint == true) capabilities += Capability.NETWORK_EGRESS

        return capabilities
    }

    /** Plain substring match of any fragment within the lowercased name. */
    private fun nameMentions(nameLc: String, fragments: Set<String>): Boolean {
        // Matching fragments anywhere in the name over-classifies; "truncate_log" contains "run"
        // and so also gets PROCESS_EXEC.
        return fragments.any { it in nameLc }
    }

    private fun argumentNames(inputSchema: JsonObject): Set<String> {
        val properties = inputSchema["properties"] ?: return emptySet()
        // A "properties" value that is not an object makes jsonObject throw; that counts as no
        // arguments.
        return runCatching { properties.jsonObject.keys.toSet() }.getOrDefault(emptySet())
    }

    /**
     * Stable signature for a tool's arg shape: the sorted property names,
     * hashed and rendered as eight hex digits. Not a cryptographic commitment.
     */
    fun stableSchemaHash(inputSchema: JsonObject): String {
        // Sorting makes the hash independent of property order in the schema.
        val canonical = argumentNames(inputSchema).sorted().joinToString(",")
        // hashCode may be negative, so toUInt maps it into 0..2^32-1 before hex rendering and
        // padStart fills it to eight digits; a hash of 255 becomes "000000ff" and -1 becomes
        // "ffffffff".
        return canonical.hashCode().toUInt().toString(radix = 16).padStart(8, '0')
    }
}
