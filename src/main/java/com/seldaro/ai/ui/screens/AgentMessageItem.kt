/*
 * Renders the message at a given index of a lazy chat list, providing the supplied image loader to
 * its content through a composition local. When the shared attribution state maps the message id
 * to a model id, a rating row follows. The row splits that id into a source and a model, derives
 * the prompt from the live message list, and picks a training controller by host.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.components.LocalMessageImageLoader
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.components.RateReply
import com.seldaro.ai.ui.screens.training.components.ReplyAttribution
import com.seldaro.ai.viewmodel.TrainingHost

/** Renders one message of the agent chat list, with a rating row for attributed replies. */
internal class AgentMessageItem(
    private val items: List<AgentMessage>,
    private val imageLoader: AgentImageLoader,
    private val replyAttributionDelegate: MutableState<ReplyAttributionState>,
    private val training: TrainingEnvironment,
    private val messagesDelegate: State<List<AgentMessage>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, which is fixed at construction, while messagesDelegate
        // is read live below.
        val m = items[index]
        // Message content and the rating row are stacked vertically.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The message content reads its image loader from LocalMessageImageLoader.
            CompositionLocalProvider(LocalMessageImageLoader provides imageLoader, content = {
                messageContent(m)
            })
            // Reading the state's value ties recomposition to attribution changes; a missing id
            // means no rating row.
            val modelId = replyAttributionDelegate.value.models[m.id]
            if (modelId != null) {
                val (source, model) = ReplyAttribution.split(modelId)
                RateReply(
                    replyId = m.id,
                    model = model,
                    prompt = ReplyAttribution.promptFor(messagesDelegate.value, m),
                    reply = m.content,
                    controller = training.controllerFor(source?.let { TrainingHost.Remote(it) }
                        ?: TrainingHost.Local),
                )
            }
        }
    }
}
