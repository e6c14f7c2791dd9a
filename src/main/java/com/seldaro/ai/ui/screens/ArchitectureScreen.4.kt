package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun DependencyRow(
    result: DependencyResult,
    leadingIcon: ImageVector,
    leadingTint: Color,
    leadingDesc: String,
) {
    val label = languageLabel(result.relativePath)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            leadingIcon,
            contentDescription = leadingDesc,
            tint = leadingTint,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(AiSpacing.sm))
        LanguageBadge(label)
        Spacer(Modifier.width(AiSpacing.sm))
        // Weight 1f gives the path only the width left after the icon and badge, so a long path is
        // cut with an ellipsis on one line instead of pushing them aside.
        Text(
            result.relativePath,
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Badge tinted with the language's identity color. */
@Composable
private fun LanguageBadge(label: String, modifier: Modifier = Modifier) {
    // Labels are upper case, so the palette is queried with the lower-case form, e.g. "KOTLIN"
    // becomes "kotlin".
    val identity = AiPalette.language(label.lowercase())
    IdentityBadge(label, identity, modifier)
}

@Composable
private fun IdentityBadge(label: String, identity: Color, modifier: Modifier = Modifier) {
    // The fill is the same identity color at 14% alpha, so the badge and its full-strength text
    // share one hue.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.xs))
            .background(identity.copy(alpha = 0.14f))
            .padding(horizontal = AiSpacing.xs + 2.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = AiTheme.type.overline,
            color = identity,
            maxLines = 1,
        )
    }
}

/** Maps a file's extension to a concise display name. */
private fun languageLabel(relativePath: String): String {
    // A path without a dot yields "", which maps to "FILE"; otherwise the text after the last dot
    // is used, so "src/Main.kt" gives "kt" and then "KOTLIN", and ".gitignore" gives "GITIGNORE".
    val ext = relativePath.substringAfterLast('.', "").lowercase()
    return when (ext) {
        "kt", "kts" -> "KOTLIN"
        "java" -> "JAVA"
        "py" -> "PYTHON"
        "js", "jsx" -> "JAVASCRIPT"
        "ts", "tsx" -> "TYPESCRIPT"
        "go" -> "GO"
        "rs" -> "RUST"
        "swift" -> "SWIFT"
        "c" -> "C"
        "cpp", "cc", "cxx", "hpp", "h" -> "C++"
        "cs" -> "C#"
        "rb" -> "RUBY"
        "php" -> "PHP"
        "scala" -> "SCALA"
        "dart" -> "DART"
        "" -> "FILE"
        else -> ext.uppercase()
    }
}
