package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decorator that runs the self-verifier after file-write tools and
 * enriches the result string with a summary of the verification.
 * The raw tool result is still returned up front; verification is
 * appended only when it produces information.
 *
 * When [emitVerifyMessage] is non-null, the verification summary is emitted
 * as a separate message instead of being appended to the tool result.
 */
class VerifyingToolRegistry(
    internal val delegate: ToolRegistry,
    private val selfVerifier: SelfVerifier?,
    private val verifyFs: FileSystem?,
    private val stagedReader: (suspend (String) -> String?)?,
    private val activeAgent: AgentDefinition?,
    private val emitVerifyMessage: (suspend (toolName: String, summary: String) -> Unit)?,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        val result = delegate.execute(name, arguments)
        // Failed tool results are returned unchanged, with no verification.
        if (result.startsWith("Error:")) return result
        val suffix = maybeVerify(name, arguments)
        if (suffix != null) {
            if (emitVerifyMessage != null) {
                // With an emitter set, the summary goes out separately and the result is returned
                // without it.
                emitVerifyMessage.invoke(name, suffix)
            } else {
                return "$result\n\n$suffix"
            }
        }
        return result
    }

    /**
     * Returns a one-line verification summary or `null` when verification should be skipped.
     * Rules:
     *  - Skipped when the active agent's verification recipe turns self-verify off.
     *  - Only for write_file / edit_file tools.
     *  - Prefers staged content over disk content via [stagedReader].
     */
    private suspend fun maybeVerify(name: String, arguments: JsonObject): String? {
        val verification = activeAgent?.verification
        // An agent without a verification recipe still gets verified. Only an explicit selfVerify
        // = false turns it off.
        if (verification != null && !verification.selfVerify) return null
        val verifier = selfVerifier ?: return null
        val fs = verifyFs ?: return null
        // The match ignores case, so "Edit_File" also qualifies.
        val lname = name.lowercase()
        if (lname != "write_file" && lname != "edit_file") return null

        // The first present key wins. A non-string or blank path skips verification.
        val pathEl = arguments["path"] ?: arguments["file_path"] ?: arguments["filename"] ?: return null
        val path = (pathEl as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null

        return try {
            // Staged content wins over disk. If neither source has the file, no summary is
            // produced.
            val content = stagedReader?.invoke(path) ?: fs.readFile(path) ?: return null
            val result = verifier.verify(path, content)
            verifier.summarise(result)
        } catch (ce: CancellationException) {
            // Coroutine cancellation must propagate. Any other verifier or read failure yields
            // null, so the tool's own result is still returned.
            throw ce
        } catch (_: Exception) {
            null
        }
    }
}
