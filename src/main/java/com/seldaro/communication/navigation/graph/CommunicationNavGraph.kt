/*
 * Builds the Compose navigation graph for the chat feature, mapping fixed route strings to screens
 * whose Content() is composed when each route is shown. No route declares placeholders, so screen
 * input comes from whatever AppNavigator.shared().latestArgs holds at the moment a destination
 * composes, which means those arguments must be set before navigating.
 */
package com.seldaro.communication.navigation.graph

import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.seldaro.communication.call.ui.CallScreen
import com.seldaro.communication.call.ui.InCallScreen
import com.seldaro.communication.call.ui.IncomingCallScreen
import com.seldaro.communication.contact.ui.CreateContactScreen
import com.seldaro.communication.conversation.ui.ConversationDetailScreen
import com.seldaro.communication.conversation.ui.ConversationListScreen
import com.seldaro.communication.participant.ui.ParticipantPickerScreen
import com.seldaro.ui.navigation.navigator.AppNavigator

class CommunicationNavGraph {

    /**
     * start becomes the graph's start destination; the default "chat/" is one of the routes
     * registered below.
     */
    fun navGraph(controller: NavHostController, start: String = "chat/"): NavGraph =
        controller.createGraph(start) {
            // "chat/" and "chat/conversations/" both show the conversation list with the same full
            // argument object.
            composable("chat/") {
                // Arguments come from the navigator's latest value, not the back stack entry.
                val navArgs = AppNavigator.shared().latestArgs.value
                ConversationListScreen(navArgs).Content()
            }
            composable("chat/conversations/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                ConversationListScreen(navArgs).Content()
            }
            // Only conversationId is taken from the arguments here and in the three call routes.
            composable("chat/conversations/details/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                ConversationDetailScreen(navArgs.conversationId).Content()
            }
            composable("chat/conversations/participants/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                ParticipantPickerScreen(navArgs).Content()
            }
            // This screen takes no arguments, so latestArgs is not read.
            composable("chat/conversations/create-contact/") {
                CreateContactScreen().Content()
            }
            composable("chat/calls/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                CallScreen(navArgs.conversationId).Content()
            }
            composable("chat/in-call/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                InCallScreen(navArgs.conversationId).Content()
            }
            composable("chat/incoming-call/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                IncomingCallScreen(navArgs.conversationId).Content()
            }
            // Reuses the participant picker with the full arguments plus the "Contacts" string.
            composable("chat/contacts/") {
                val navArgs = AppNavigator.shared().latestArgs.value
                ParticipantPickerScreen(navArgs, "Contacts").Content()
            }
        }

}
