package com.seldaro.communication.conversation.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Single shared lambda instance; contentDescription is what screen readers announce.
 */
private val addConversationIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Add, contentDescription = "Add conversation")
}
