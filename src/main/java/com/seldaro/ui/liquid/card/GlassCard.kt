package com.seldaro.ui.liquid.card

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldaro.ui.theme.SeldaroDesignSystem
import kotlin.math.abs

/**
 * A frosted glass bottom navigation bar with a liquid-blob indicator that
 * morphs between tabs, goey-style.
 *
 * The bar itself is a rounded rectangle with subtle rim lighting and a light
 * backdrop blur + translucent fill. The indicator is a circle with metaball-like
 * neck between its current position and the selected tab, animated for 520ms.
 *
 * @param items list of items to show; must not be empty
 * @param selectedBannerIndex currently selected tab
 * @param onSelected called with the new index when user taps a tab
 * @param height height of the bar
 * @param glassTint background tint over the blurred backdrop
 * @param outline outer stroke color
 * @param highlight thin inner top highlight
 * @param indicatorColor color of the liquid blob
 * @param cornerRadius rounded corner for the bar
 */
@Composable
fun LiquidGlassBottomBar(
    items: List<NavItem>,
    selectedBannerIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 76.dp,
    cornerRadius: Dp = SeldaroDesignSystem.spacing.sectionGap,
    glassTint: Color = Color.White.copy(alpha = 0.08f),
    outline: Color = Color.White.copy(alpha = 0.35f),
    highlight: Color = Color.White.copy(alpha = 0.12f),
    indicatorColor: Color = Color.White.copy(alpha = 0.22f)
) {
    // Fails fast here; an empty list would otherwise break the per-tab width and the center
    // lookups.
    require(items.isNotEmpty()) { "items cannot be empty" }

    // Outer glass container with blur
    val shape = RoundedCornerShape(cornerRadius)
    // The first padding sits outside the clip as a margin; the last padding only insets the tabs,
    // so the rim and fill keep the full bar size.
    val barModifier = modifier
        .fillMaxWidth()
        .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.md)
        .height(height)
        .clip(shape)
        .blur(SeldaroDesignSystem.spacing.sm, edgeTreatment = BlurredEdgeTreatment.Unbounded) // backdrop feel
        .background(glassTint)
        .drawBehind {
            // frosted rim lighting
            drawGlassFrame(
                cornerRadius = cornerRadius,
                outline = outline,
                highlight = highlight
            )
        }
        .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = 0.dp)

    BoxWithConstraints(modifier = barModifier, contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // This width already excludes both paddings, so the tab centers are relative to the inset
        // content.
        val totalWidth = constraints.maxWidth.toFloat()
        val sectionGapPx = with(density) { SeldaroDesignSystem.spacing.sectionGap.toPx() }
        // Tabs share the width left after reserving one sectionGap; e.g. 1000px wide, a 40px gap
        // and 4 items give 240px per tab.
        val itemWidth = (totalWidth - sectionGapPx) / items.size

        // target centers (in px) for each tab
        val centers = remember(items.size, totalWidth) {
            // Centers are measured from the left content edge and include the even spacing the Row
            // adds before each tab, so with 240px tabs and an 8px step they fall at 128, 376, 624
            // and 872px.
            List(items.size) { i -> (i + 1) * sectionGapPx / (items.size + 1) + (i + 0.5f) * itemWidth }
        }

        // Remember the last selection, clamped to the valid range
        val prev = remember { mutableStateOf(selectedBannerIndex) }
        LaunchedEffect(selectedBannerIndex) {
            prev.value = selectedBannerIndex.coerceIn(0, items.lastIndex)
        }

        // Created once with the first selection's center; later changes only animate it.
        // selectedBannerIndex must lie in 0..items.lastIndex or this lookup throws.
        val blobX = remember { Animatable(centers[selectedBannerIndex]) }

        // Morph animation whenever selection changes
        LaunchedEffect(selectedBannerIndex, centers) {
            // A new selection restarts this effect and cancels the running animateTo, so the blob
            // sets off from wherever it currently is.
            val target = centers[selectedBannerIndex]
            blobX.animateTo(
                targetValue = target,
                animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing)
            )
        }

        // Blob + tabs
        Canvas(modifier = Modifier.fillMaxSize()) {
            // With the default 76dp height the blob radius is about 19.8dp; the center sits
            // slightly below mid-height.
            val r = height.toPx() * 0.26f
            val cy = size.height * 0.52f
            // Reading the Animatable's value here redraws the Canvas on every animation frame.
            val cxCurrent = blobX.value

            // Draw blob (with a neck towards the target while it is still moving)
            val cxTarget = centers[selectedBannerIndex]

            // blob circle at the current animated position
            drawCircle(
                color = indicatorColor,
                radius = r,
                center = Offset(cxCurrent, cy)
            )

            // neck between current and target when animating
            if (abs(cxCurrent - cxTarget) > 1f) {
                // The neck is only drawn while the blob is more than 1px from its target; once it
                // settles, only the circle remains.
                drawMetaball(
                    color = indicatorColor,
                    c1 = Offset(cxCurrent, cy),
                    r1 = r,
                    c2 = Offset(cxTarget, cy),
                    r2 = r * 0.88f
                )
            }

            // soft edge stroke for liquid look
            drawCircle(
                color = indicatorColor,
                radius = r,
                center = Offset(cxCurrent, cy),
                style = Stroke(width = r * 0.12f)
            )
        }

        // Tabs (icons + labels), evenly spaced
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEachIndexed { index, item ->
                val selected = index == selectedBannerIndex
                // Unselected labels are dimmed to 65% opacity.
                val alpha = if (selected) 1f else 0.65f
                Column(
                    modifier = Modifier
                        .width(with(density) { (itemWidth).toDp() })
                        .fillMaxHeight()
                        .clickable { onSelected(index) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val size = if (selected) SeldaroDesignSystem.spacing.sectionGap else SeldaroDesignSystem.spacing.xxl
                    val tint = MaterialTheme.colorScheme.surface.copy(alpha = if (selected) 1f else 0.8f)
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(size),
                        tint = tint
                    )
                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = item.label,
                        color = MaterialTheme.colorScheme.surface.copy(alpha = alpha),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

// --- Drawing helpers ---

/** Frosted rim: outer stroke + faint inner highlight. */
private fun DrawScope.drawGlassFrame(
    cornerRadius: Dp,
    outline: Color,
    highlight: Color
) {
    val r = cornerRadius.toPx()
    // The stroke is centered on the bar's edge, so the clip applied earlier cuts off its outer
    // half.
    val strokeW = 1.2.dp.toPx()

    // Outer rim
    drawRoundRect(
        color = outline,
        cornerRadius = CornerRadius(r, r),
        style = Stroke(width = strokeW)
    )

    // Inner top highlight (thin sheen)
    drawRect(
        brush = Brush.verticalGradient(
            0f to highlight,
            0.4f to Color.Transparent
        ),
        topLeft = Offset.Zero,
        size = size
    )
}

/**
 * Draws a metaball-like neck shape between two circle centers c1 & c2.
 * Not a physically perfect metaball but visually convincing for UI.
 */
private fun DrawScope.drawMetaball(
    color: Color,
    c1: Offset,
    r1: Float,
    c2: Offset,
    r2: Float,
    handleLenRate: Float = 2.2f,
    maxDistance: Float = 5.2f * r1
) {
    val d = (c2 - c1).getDistance()
    // Coincident centers would divide by zero below; beyond maxDistance (about 103dp with the
    // default radius) the neck is skipped, so on long jumps it appears only near the end.
    if (d <= 0f || d > maxDistance) return

    val dir = (c2 - c1) / d
    // The direction rotated by 90°, used to reach the top and bottom of each circle.
    val normal = Offset(-dir.y, dir.x)

    // Points on both circle outlines, perpendicular to the line between the centers
    val p1 = c1 + normal * r1
    val p2 = c2 + normal * r2
    val p1b = c1 - normal * r1
    val p2b = c2 - normal * r2

    // Control handles shrink as the circles move apart, thinning the "neck"
    val k = (1f - (d / maxDistance)) * handleLenRate
    // k runs from handleLenRate at touching centers down to 0 at maxDistance; halfway, k is 1.1
    // and each handle is 1.1 radii long.
    val c1h1 = dir * (r1 * k)
    // Handles point toward each other along the center line, bowing both edges in to form the
    // neck.
    val c2h2 = -dir * (r2 * k)

    // The upper curve runs from circle 1 to circle 2, a straight edge crosses circle 2, and the
    // lower curve returns to close the filled shape.
    val path = Path().apply {
        moveTo(p1.x, p1.y)
        cubicTo(p1.x + c1h1.x, p1.y + c1h1.y, p2.x + c2h2.x, p2.y + c2h2.y, p2.x, p2.y)
        lineTo(p2b.x, p2b.y)
        cubicTo(p2b.x + c2h2.x, p2b.y + c2h2.y, p1b.x + c1h1.x, p1b.y + c1h1.y, p1b.x, p1b.y)
        close()
    }
    drawPath(path, color)
}

/** --- Demo usage --- */
@Composable
fun LiquidGlassBottomBarDemo() {
    var selected by remember { mutableStateOf(0) }
    val items = remember {
        listOf(
            NavItem(label = "Home", icon = Icons.Filled.Home),
            NavItem(label = "Search", icon = Icons.Filled.Search),
            NavItem(label = "Likes", icon = Icons.Filled.Favorite),
            NavItem(label = "Profile", icon = Icons.Filled.Person)
        )
    }

    Surface(color = MaterialTheme.colorScheme.surface) {
        Box(Modifier.fillMaxSize()) {
            // simple background to let the blur show
            Box(Modifier
                .fillMaxSize()
                .drawBehind {
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFF0E1116), Color(0xFF171C23))
                        )
                    )
                })

            LiquidGlassBottomBar(
                items = items,
                selectedBannerIndex = selected,
                onSelected = { selected = it },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}
