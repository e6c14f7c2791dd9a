package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.components.MessageImageLoader
import com.seldaro.ai.ui.screens.training.components.ReplyAttribution

/** The agent chat's image loader is the chat's [MessageImageLoader]. */
typealias AgentImageLoader = MessageImageLoader

/** The agent chat's reply-attribution cursor is [ReplyAttribution.State]. */
typealias ReplyAttributionState = ReplyAttribution.State
