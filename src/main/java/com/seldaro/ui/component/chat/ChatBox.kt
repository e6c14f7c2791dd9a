/*
 * Draws a chat input row with an optional attachment button, a text field and a send button. The
 * caller owns the text state. The field shows only `chatBoxValue` and reports each edit through
 * `onChange`, so the caller must store the new value and pass it back, or typing shows nothing.
 * Send hands the current text to the caller but does not clear the field; clearing is left to the
 * caller.
 */
package com.seldaro.ui.component.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The default modifier fills the width at a fixed 160dp height. Passing any modifier replaces both
 * settings, so callers must set their own size.
 */
@Composable
fun ChatBox(
    onSendChatClickListener: (String) -> Unit,
    chatBoxValue: TextFieldValue,
    onChange: (value: TextFieldValue) -> Unit,
    onAttachmentClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxWidth().height(160.dp)
) {
    // The padding is chained after the caller's modifier, so it insets the content within whatever
    // size the caller gave.
    Row(
        modifier
            .padding(SeldaroDesignSystem.spacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The attachment button appears only when a callback is supplied. Otherwise the text field
        // starts at the row's leading edge.
        if (onAttachmentClick != null) {
            IconButton(
                onClick = onAttachmentClick,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
            ){
                Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "Attach",
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        // `weight(1f)` gives the field all the width left after the buttons. The transparent
        // indicator colours remove the underline, so only the glass shape outlines the field.
        TextField(
            value = chatBoxValue,
            onValueChange = {
                onChange(it)
            },
            modifier = Modifier
                .weight(1f)
                .padding(SeldaroDesignSystem.spacing.xs)
                .align(Alignment.CenterVertically),
            placeholder = {
                Text("Type something")
            },
            shape = SeldaroDesignSystem.shapes.glass,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent
            )
        )

        IconButton(
            onClick = {
                if (!chatBoxValue.text.isBlank()) {
                    // Blank input is ignored: "   " sends nothing, while "  hi " is sent as is,
                    // without trimming.
                    onSendChatClickListener(chatBoxValue.text)
                }
            },
            modifier = Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .align(Alignment.CenterVertically)
        ) {
            // `fillMaxSize` plus `sm` padding makes the icon fill the circular button, inset on
            // each side.
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = "Send",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.sm)
            )
        }
    }
}
