/*
 * Draws a fixed-width, primary-colored download badge for one PlatformType. A when on the platform
 * fills four local strings (two label lines, an icon URL and a target link), which then go into a
 * logo slot and a two-line label slot inside a Button. A tap opens the link through the
 * composition's URI handler, but only when the chosen branch set one, so some badges render but do
 * nothing on click.
 */
package com.seldaro.ui.component.button

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.core.app.PlatformType
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun DownloadAppButton(
    platformType: PlatformType
) {
    // The handler is read here in composition because LocalUriHandler.current is a composable read
    // and cannot run inside the non-composable onClick lambda.
    val uriHandler = LocalUriHandler.current

    // Each branch assigns only the fields it has. Any field a branch skips keeps its initial value
    // when passed to Text and AsyncImageView; an empty linkUrl is not passed to openUri.
    var topText = ""
    var storeName = ""
    var iconUrl = ""
    var linkUrl = ""
    // For example, PlatformType.Web sets only linkUrl, so its badge shows empty labels and passes
    // an empty icon URL, yet a tap still opens the link. iOS and Mac share the same icon and link
    // and differ only in storeName.
    when (platformType) {
        PlatformType.iOS -> {
            topText = "Download on the"
            storeName = "App Store"
            iconUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/website%2Ficons%2Fapple.png?alt=media&token=YOUR_FIREBASE_TOKEN"
            linkUrl = "https://apps.apple.com/app/example-app/id0000000000"
        }
        PlatformType.Android -> {
            topText = "GET IT ON"
            storeName = "Google Play"
            iconUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/website%2Ficons%2Fandroid.png?alt=media&token=YOUR_FIREBASE_TOKEN"
            linkUrl = "https://play.google.com/store/apps/details?id=com.example.app"
        }
        PlatformType.Web -> {
            linkUrl = "https://business.example"
        }
        // No store link for Windows
        PlatformType.Windows -> {
            topText = "Windows"
            storeName = "Download for Windows"
            iconUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/website%2Ficons%2Fwindows.png?alt=media&token=YOUR_FIREBASE_TOKEN"
        }
        // No texts and no store link for Linux
        PlatformType.linux -> {
            iconUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/website%2Ficons%2FLinux.png?alt=media&token=YOUR_FIREBASE_TOKEN"
        }
        PlatformType.Mac -> {
            topText = "Download on the"
            storeName = "Mac App Store"
            iconUrl = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/website%2Ficons%2Fapple.png?alt=media&token=YOUR_FIREBASE_TOKEN"
            linkUrl = "https://apps.apple.com/app/example-app/id0000000000"
        }
        // Generic platform groups have no badge content
        PlatformType.Mobile -> {}
        PlatformType.Desktop -> {}
    }

    // The start and end padding comes before background, so the colored shape fills the 300 dp
    // width minus sm on each side. The background is given its own shape because clip, placed
    // after it, only affects what is drawn later.
    Button(
        onClick = {
            if (linkUrl.isNotEmpty()) uriHandler.openUri(linkUrl)
        },
        modifier = Modifier
            .width(300.dp)
            .height(SeldaroDesignSystem.spacing.avatar)
            .padding(start = SeldaroDesignSystem.spacing.sm, end = SeldaroDesignSystem.spacing.sm)
            .background(
                color = MaterialTheme.colorScheme.primary,
                shape = SeldaroDesignSystem.shapes.small
            )
            .clip(SeldaroDesignSystem.shapes.small)
    ) {
        // The row repaints the primary color across the whole content area, filling the button's
        // full width and height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.primary)
        ) {
            // Logo slot
            Box(
                modifier = Modifier
                    .width(SeldaroDesignSystem.spacing.minTouch)
                    .fillMaxHeight()
            ) {
                AsyncImageView(iconUrl)
            }

            // Label slot
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = SeldaroDesignSystem.spacing.sm),
            ) {
                // topText sits above storeName; in branches that skip them, both lines render
                // empty.
                Text(text = topText)
                Text(text = storeName)
            }
        }
    }
}
