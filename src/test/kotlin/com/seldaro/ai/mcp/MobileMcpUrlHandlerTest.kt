/*
 * Drives MobileMcpUrlHandler with deep-link strings. It checks that tools/list names the context
 * tools and that an unknown method yields the JSON-RPC method-not-found code. It then calls
 * search_context through the dispatcher, which reads the local store of the ContextStoreRegistry.
 * A missing query and an unknown tool come back as error results, not exceptions.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.newRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileMcpUrlHandlerTest {

    @Test
    fun deepLinkListsToolsAndTheDispatcherAnswersFromTheContextStore() = runBlocking {
        val repo = newRepository()
        val contexts = ContextStoreRegistry()
        // The decision is stored before the dispatcher is built, so the search has something to
        // find.
        contexts.storeFor(ContextStoreKey.Local).storeContext("PROJECT", "decision", "Use SQLite for the ledger")
        val dispatcher = ToolDispatcherImpl(repo, contextStores = contexts)
        val handler = MobileMcpUrlHandler(dispatcher, McpResourceProviderImpl(repo), PromptRegistryImpl())

        // The method and the request id are both read from the query string of the link.
        val list = handler.handle("seldaro-ai://mcp?method=tools/list&id=1")
        assertTrue(list, list.contains("\"search_context\"") && list.contains("\"seldaro_context\""))
        // -32601 is the JSON-RPC code for a method that does not exist.
        assertTrue(handler.handle("seldaro-ai://mcp?method=nope").contains("-32601"))

        val found = dispatcher.dispatchTool("search_context", buildJsonObject { put("query", "SQLite") })
        assertFalse(found.isError)
        assertTrue(found.content.single().text.contains("Use SQLite for the ledger"))
        // With no query argument, the tool returns a result flagged as an error instead of
        // throwing.
        val missing = dispatcher.dispatchTool("search_context", buildJsonObject { })
        assertEquals(true, missing.isError)
        // Unknown tool names accept null arguments and report the name in the text.
        assertEquals("Unknown tool: nope", dispatcher.dispatchTool("nope", null).content.single().text)
    }
}
