package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Shows one activity entry as a generic avatar beside two lines of text. The time string is shown
 * exactly as passed, with no formatting.
 */
@Composable
fun ActivityFeedItem(
    name: String,
    action: String,
    time: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Clip comes before background, so the avatar fill is drawn as a circle rather than a
        // square.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.xxxl)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = "Activity author",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl)
            )
        }
        
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
        
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name and action are joined with one space, so an empty action leaves a trailing
            // space.
            Text(
                text = "$name $action", 
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = time, 
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
fun CommentInputBar(
    onSend: (String) -> Unit
) {
    // The text is kept across recompositions only. With plain remember, it is lost when this bar
    // leaves composition or the activity is recreated.
    var value by remember { mutableStateOf("") }
    // The background comes before padding, so the colour also fills the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.xs), 
        horizontalArrangement = Arrangement.Start, 
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { }
        IconButton(onClick = { }, modifier = Modifier.size(SeldaroDesignSystem.spacing.iconCompact)) { }
        
        // weight(1f) gives the field whatever width the buttons and spacer leave over.
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .weight(1f)
                .height(SeldaroDesignSystem.spacing.buttonCompact),
            placeholder = { Text(text = "Write a comment...") },
            singleLine = true,
            shape = SeldaroDesignSystem.shapes.extraLarge,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
        // Blank or whitespace-only input is ignored and left in the field. Other text is passed on
        // untrimmed.
        IconButton(
            onClick = { 
                if (value.isNotBlank()) {
                    onSend(value)
                    // The field is cleared only after onSend has received the text.
                    value = ""
                }
            }, 
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.huge)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
        ) { }
    }
}
