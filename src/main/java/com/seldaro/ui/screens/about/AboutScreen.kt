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

/* Seldaro About screen — app identity, version, social links, and legal docs. */

class AboutScreen {

    /**
     * TopAppBar is an experimental Material 3 API and needs this opt-in to compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        val config = AppConfig.shared()
        // Used as start and end contentPadding, so the side gutters sit inside the scrollable area
        // and follow the adaptive width.
        val hPad = adaptiveHorizontalPadding()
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

        // Has no keys, so the list is built once and kept across recompositions. Each url is a
        // relative path, not a full address.
        val legalLinks = remember {
            listOf(
                LegalLink(title = "Privacy Policy", url = "policy/privacy"),
                LegalLink(title = "Terms of Service", url = "policy/terms"),
                LegalLink(title = "Refund Policy", url = "policy/refund"),
                LegalLink(title = "Shipping Policy", url = "policy/shipping"),
            )
        }

        // The Scaffold's inner padding goes on the LazyColumn so the first item starts below the
        // top bar rather than under it.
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
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // App logo (Sketch remote URL or icon placeholder)
                        if (config.logoUrl.isNotEmpty()) {
                            // A fixed-size Box gives AsyncImage known bounds, so the header keeps
                            // its height before the remote logo loads and if loading fails.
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
                            // Shown only when logoUrl is empty. It uses the same logoMedium size,
                            // so the header layout matches either way.
                            Surface(
                                modifier = Modifier.size(SeldaroDesignSystem.spacing.logoMedium),
                                shape = SeldaroDesignSystem.shapes.glass,
                                color = MaterialTheme.colorScheme.primaryContainer,
                                tonalElevation = SeldaroDesignSystem.spacing.xxs,
                            ) {
                                // The icon is decorative next to the app name, so it has no
                                // content description. Its padding sets how small it sits inside
                                // the Surface.
                                Icon(
                                    imageVector = Icons.Default.Info,
                                    contentDescription = null,
                                    modifier = Modifier.padding(SeldaroDesignSystem.spacing.jumbo),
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

                            // Centered because a long tagline can wrap to several lines inside the
                            // centered column.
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
                                // Prints config.version as given, with no formatting of its own.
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

                // Keys must be unique within the LazyColumn, and Compose throws on a duplicate
                // key, so two social links must never share a name.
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

                // Keyed by title, so each legal title must stay unique. It also must not collide
                // with a social link name in the same list.
                items(legalLinks, key = { it.title }) { link ->
                    LegalLinkCard(link)
                }

                // Adds space after the last legal link, on top of the xxl item spacing and the
                // bottom contentPadding.
                item {
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxxl))
                }
            }
        }
    }
}
