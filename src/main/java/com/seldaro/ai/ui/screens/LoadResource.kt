/*
 * Reads one MCP resource through the provider and publishes the outcome into Compose states for
 * the selection, a loading flag, an error message and the content.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.mcp.McpResource
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.platform.Logger
import kotlin.coroutines.cancellation.CancellationException

private suspend fun loadResource(
    resource: McpResource,
    provider: McpResourceProvider,
    selectedResource: MutableState<McpResource?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    resourceContent: MutableState<ResourceContent?>,
) {
    // The selection changes and any old error is cleared before the read starts, so the screen
    // shows the new target at once.
    selectedResource.value = resource
    isLoading.value = true
    errorMessage.value = null

    try {
        // A null result still replaces the stored content and is reported as an error below.
        resourceContent.value = provider.readResource(resource.uri)
        if (resourceContent.value == null) {
            errorMessage.value = "Resource returned no content: ${resource.uri}"
        }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation propagates and is not shown as a read failure.
        throw exception
    } catch (exception: Exception) {
        Logger.e("McpResources", "Failed to read resource ${resource.uri}", exception)
        errorMessage.value = "Failed to read resource: ${exception.message}"
    } finally {
        // Runs after success, failure and cancellation alike, so the loading flag never stays set.
        isLoading.value = false
    }
}
