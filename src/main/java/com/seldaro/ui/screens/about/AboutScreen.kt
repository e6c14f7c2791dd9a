/*
 * Builds a scrollable about page with a header (logo, app name, tagline, version badge) from the
 * shared app config, followed by a social-links section and a legal-links section drawn as cards.
 * Content reads the config, derives the two link lists under remember, and hands each entry to
 * SocialLinkCard or LegalLinkCard inside one LazyColumn. Social cards pass their handle text to
 * the platform URI handler and log any exception it throws. Legal cards push their route path onto
 * the shared navigator instead of opening anything outside the app.
 */
package com.seldaro.ui.screens.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.github.panpf.sketch.AsyncImage
import com.seldaro.core.app.AppConfig
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.theme.SeldaroDesignSystem
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.navigation.navigator.AppNavigator

/* Seldaro About screen — app identity, version, social links, and legal docs. */

class AboutScreen {

    /**
     * Emits a Scaffold with a top app bar around a single LazyColumn. Horizontal content padding
     * comes from adaptiveHorizontalPadding(), vertical padding is the design-system lg spacing,
     * and every lazy item is separated by xxl spacing.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // The shared config supplies every piece of text on the header, the logo URL and the
        // domain used for the social handles.
        val config = AppConfig.shared()
        val hPad = adaptiveHorizontalPadding()
        // Pulled into a local so it can serve as the remember key just below.
        val domainUrl = config.domainUrl

        val socialLinks = remember(domainUrl) {
            listOf(
                SocialLink(name = "Website", handle = domainUrl, icon = Icons.Default.Language),
                SocialLink(
                    name = "Email",
                    handle = "info@${config.domainUrl.removePrefix("https://").removePrefix("http://")}",
                    icon = Icons.Default.Email,
                ),
                SocialLink(
                    name = "Twitter",
                    handle = "@${config.appName.lowercase()}",
                    icon = Icons.Default.Share,
                ),
                SocialLink(
                    name = "Instagram",
                    handle = "@${config.appName.lowercase()}",
                    icon = Icons.Default.PhotoCamera,
                ),
            )
        }

        // Has no keys, so the list is built once and kept across recompositions. Each route is a
        // route path, not a full address.
        val legalLinks = remember {
            listOf(
                LegalLink(title = "Privacy Policy", route = "policy/privacy"),
                LegalLink(title = "Terms of Service", route = "policy/terms"),
                LegalLink(title = "Refund Policy", route = "policy/refund"),
                LegalLink(title = "Shipping Policy", route = "policy/shipping"),
            )
        }

        // The padding the Scaffold passes to its content is applied to the LazyColumn, so the
        // first item starts below the top app bar rather than under it.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(seldaroString("ui", "about"), fontWeight = FontWeight.SemiBold) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(
                    start = hPad,
                    top = SeldaroDesignSystem.spacing.lg,
                    end = hPad,
                    bottom = SeldaroDesignSystem.spacing.lg,
                ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
            ) {
                // ─── App header ──────────────────────────────────────────────
                item {
                    // The whole header is one lazy item, so the logo, name, tagline and version
                    // badge scroll together. They are centered, with lg spacing between them.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // App logo (Sketch remote URL or icon placeholder)
                        if (config.logoUrl.isNotEmpty()) {
                            // The fixed logoMedium square lets the async image fill a known size,
                            // so the header height does not depend on the image.
                            Box(
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.logoMedium),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                AsyncImage(
                                    uri = config.logoUrl,
                                    contentDescription = seldaroString("ui", "app_logo"),
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        } else {
                            // The placeholder uses the same logoMedium size as the remote logo, so
                            // both branches give the header the same layout.
                            Surface(
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.logoMedium),
                                shape = SeldaroDesignSystem.shapes.glass,
                                color = MaterialTheme.colorScheme.primaryContainer,
                                tonalElevation = SeldaroDesignSystem.spacing.xxs,
                            ) {
                                // A null contentDescription marks this icon as decorative for
                                // accessibility services. The xxl padding insets it inside the
                                // tinted tile.
                                Icon(
                                    imageVector = Icons.Default.Info,
                                    contentDescription = null,
                                    modifier = Modifier.padding(SeldaroDesignSystem.spacing.xxl),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }

                        Text(
                            text = config.appName,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )

                            // Center alignment keeps a tagline that wraps over several lines lined
                            // up with the centered column.
                            Text(
                            text = config.tagline,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )

                            // Version badge
                            Surface(
                                shape = SeldaroDesignSystem.shapes.small,
                                color = MaterialTheme.colorScheme.surfaceContainerHighest,
                            ) {
                                // The label is "Version " joined to config.version as a fixed
                                // English prefix, not a localized string like the section titles.
                                Text(
                                    text = "Version ${config.version}",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(
                                        horizontal = SeldaroDesignSystem.spacing.lg,
                                        vertical = SeldaroDesignSystem.spacing.sm,
                                    ),
                                )
                            }
                        }
                    }

                // ─── About section ───────────────────────────────────────────
                item {
                    // This section title reuses the same "about" string key as the top bar title.
                    Text(
                        text = seldaroString("ui", "about"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // ─── Social links ────────────────────────────────────────────
                item {
                    Text(
                        text = seldaroString("ui", "social"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // Lazy list keys must be unique across the whole LazyColumn, and Compose throws on
                // a duplicate. So social names must differ from each other and from the legal
                // titles keyed below.
                items(socialLinks, key = { it.name }) { link ->
                    SocialLinkCard(link)
                }

                // ─── Legal section ───────────────────────────────────────────
                item {
                    Text(
                        text = seldaroString("ui", "legal"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // Keyed by title under the same uniqueness rule, which means two legal links
                // cannot share a title.
                items(legalLinks, key = { it.title }) { link ->
                    LegalLinkCard(link)
                }

                item {
                    // Adds xxxl of blank space after the last legal card, on top of the lg bottom
                    // content padding.
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
                }
            }
        }
    }
}

/**
 * Draws one tappable card: a circular icon badge, the link name over its handle, and a trailing
 * open-in-new icon. A tap hands the handle to the URI handler.
 */
@Composable
fun SocialLinkCard(link: SocialLink) {
    // Read here during composition, because a CompositionLocal's current value cannot be read from
    // inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    SeldaroElevatedCard(
        onClick = { 
            try {
                // The handle string is passed as-is as the URI. How it is opened depends entirely
                // on the platform's URI handler.
                uriHandler.openUri(link.handle)
            } catch (e: Exception) {
                // Any exception from openUri is caught and logged under the "AboutScreen" tag with
                // the handle and message. A failing link therefore leaves the screen as it was
                // instead of propagating out of the click handler.
                SeldaroLogger.e("AboutScreen", "Failed to open ${link.handle}: ${e.message}")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge is a minTouch-sized circle in the primary-container color. The inner Box
            // centers the smaller xxl icon in it.
            Surface(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = link.icon,
                        contentDescription = "",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            // weight(1f) gives the text column all the width left over by the badge and trailing
            // icon, which pushes the open-in-new icon to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = link.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = link.handle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows the localized "open_link" description as a hint that the tap leaves the
            // current screen.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = seldaroString("ui", "open_link"),
                modifier = Modifier.size(SeldaroDesignSystem.spacing.xl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
/**
 * Draws a card with the link title and a chevron. A tap calls navigate on AppNavigator.shared()
 * with the link's route path, and nothing catches what that call might throw.
 */
@Composable
fun LegalLinkCard(link: LegalLink) {
    SeldaroElevatedCard(
        onClick = { AppNavigator.shared().navigate(link.route) },
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        ),
    ) {
        // SpaceBetween puts the title at the start and the chevron at the end, whatever the
        // title's length.
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = link.title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
            )
            // The chevron carries the localized "view_details" description, and its tint matches
            // the trailing icon on the social cards.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = seldaroString("ui", "view_details"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
