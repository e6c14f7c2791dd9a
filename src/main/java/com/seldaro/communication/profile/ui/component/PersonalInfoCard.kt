/*
 * Renders a user's details as a vertical stack of two-column rows, each half showing an icon
 * beside single-line text. PersonalInfoCard derives display values from the SeldaroUser and passes
 * each pair to InfoRowPair. It takes the first word of the name, uses the mobile number when
 * WhatsApp is empty, and maps the gender code to a label and icon. InfoRowPair draws nothing when
 * both values are empty, and the gender row is only requested for codes 1 or 2.
 */
package com.seldaro.communication.profile.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun PersonalInfoCard(user: SeldaroUser) {
    // Gender code 1 maps to "Male" and 2 to "Female"; any other value gives an empty label, which
    // later suppresses the gender row.
    val genderLabel = when (user.gender) {
        1 -> "Male"
        2 -> "Female"
        else -> ""
    }
    // Uses the same code mapping as the label; the Person fallback is never drawn, because the
    // gender row is skipped whenever the label is empty.
    val genderIcon =
        when (user.gender) {
            1 -> Icons.Default.Male
            2 -> Icons.Default.Female
            else -> Icons.Default.Person
        }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = SeldaroDesignSystem.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Name + First Name
        val firstName = user.name.split(" ").firstOrNull() ?: ""
        // firstName is the text before the first space, and split always returns at least one
        // element: "Ana Lee" gives "Ana", and a name without a space gives the whole name.
        InfoRowPair(
            leftIcon = Icons.Default.Person,
            leftValue = user.name,
            rightIcon = Icons.Default.Person,
            rightValue = firstName,
        )
        // Mobile + WhatsApp (or Mobile if WhatsApp is empty)
        val whatsappOrMobile = if (user.whatsapp.isEmpty()) user.mobile else user.whatsapp
        // When whatsapp is empty, the right half repeats the mobile number; for example, mobile
        // "555" with whatsapp "" shows "555" in both halves.
        InfoRowPair(
            leftIcon = Icons.Default.Phone,
            leftValue = user.mobile,
            rightIcon = Icons.Default.Phone,
            rightValue = whatsappOrMobile,
        )
        // Email + Email
        InfoRowPair(
            leftIcon = Icons.Default.Email,
            leftValue = user.email ?: "",
            rightIcon = Icons.Default.Email,
            rightValue = user.email ?: "",
        )
        // Gender + Gender
        if (genderLabel.isNotEmpty()) {
            // Only reached for gender codes 1 or 2, so both halves show the same label and icon.
            InfoRowPair(
                leftIcon = genderIcon,
                leftValue = genderLabel,
                rightIcon = genderIcon,
                rightValue = genderLabel,
            )
        }
    }
}

/**
 * Lays out two icon-and-text halves side by side across the full width, with a wider spacer
 * between them.
 */
@Composable
private fun InfoRowPair(
    leftIcon: ImageVector,
    leftValue: String,
    rightIcon: ImageVector,
    rightValue: String,
) {
    // Returns before emitting any layout when both values are empty, so a null email produces no
    // row at all. If only one value is empty, that half still draws its icon beside empty text.
    if (leftValue.isEmpty() && rightValue.isEmpty()) return
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = SeldaroDesignSystem.spacing.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both halves take weight(1f), so they split the width left after the middle spacer
        // equally, keeping columns aligned from row to row whatever the text length.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value text doubles as the icon's content description.
            Icon(
                imageVector = leftIcon,
                contentDescription = leftValue,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
            // Limited to one line with an ellipsis, so long values are cut off within their half
            // instead of wrapping and making the row taller.
            Text(
                text = leftValue,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Larger gap between the two halves
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
        // Mirrors the left half, using the right icon and value.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = rightIcon,
                contentDescription = rightValue,
                modifier = Modifier.size(SeldaroDesignSystem.spacing.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
            Text(
                text = rightValue,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
