/*
 * Renders one lazy-list row by looking up the status at index and showing it as a ClientCard.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientStatus

@Composable
private fun LazyItemScope.BusyClientItem(
    items: List<AIClientStatus>,
    index: Int,
    busyClients: MutableState<Set<String>>,
    bearerToken: String?,
    onAdd: (AIClient) -> Unit,
) {
    val status = items[index]
    // Busy while this client's id is in the shared set; a null or blank bearer token turns remote
    // off.
    ClientCard(
        status = status,
        busy = status.client.id in busyClients.value,
        remoteAvailable = !bearerToken.isNullOrBlank(),
        onAdd = { onAdd(status.client) },
    )
}
