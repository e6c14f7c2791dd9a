/*
 * Builds the navigation sidebar in Compose. Sidebar filters nav items by the user's admin role and
 * groups them by section in a scrollable middle. It pins SYSTEM items below a divider and sends
 * every row click through onSelect. Which sections are collapsed is kept in a snapshot state map
 * owned by Sidebar. The map is seeded once from Settings and written back as a comma-joined list
 * of section names on each toggle. The private composables get everything else through parameters
 * and keep only their own interaction sources and animations.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.russhwolf.settings.Settings
import com.seldaro.ai.admin.isPlatformAdminRole
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.SidebarSection
import com.seldaro.ai.ui.navigation.iconVector
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState

import org.koin.compose.koinInject

/**
 * Settings key holding the names of the collapsed sections joined by commas, e.g. "AGENTS,ADMIN";
 * a stored value with no matching names reads back as an empty set, so every section starts
 * expanded rather than falling back to the defaults.
 */
private const val COLLAPSED_SECTIONS_KEY = "sidebar_collapsed_sections"

/** Fixed width of the sidebar. */
val SidebarWidth: Dp = 224.dp

/** Sections the user can collapse. */
private val collapsibleSections =
  setOf(
    SidebarSection.INTELLIGENCE,
    SidebarSection.AGENTS,
    SidebarSection.MODELS,
    SidebarSection.CONNECT,
    SidebarSection.COMMERCE,
    SidebarSection.OBSERVABILITY,
    SidebarSection.ADMIN,
  )

/** Collapsed sections used when nothing has been stored yet. */
private val defaultCollapsed = collapsibleSections

/**
 * Navigation sidebar. Sections render in SidebarSection.entries order; Admin shows only to
 * platform admins. Collapsible sections persist their collapsed state in [Settings]. System
 * items sit pinned at the bottom edge above an optional footer.
 */
@Composable
fun Sidebar(
  selected: SidebarItem,
  onSelect: (SidebarItem) -> Unit,
  onOpenPalette: () -> Unit,
  dense: Boolean,
  modifier: Modifier = Modifier,
  footer: @Composable (() -> Unit)? = null,
) {
  val colors = AiTheme.colors
  val settings = koinInject<Settings>()
  val capabilities = koinInject<PlatformCapabilities>()
  val isPlatformAdmin = rememberIsPlatformAdmin()
  // Recomputed only when admin status changes; for non-admins every ADMIN item is dropped, so that
  // section yields no rows and is skipped entirely below.
  val items = remember(isPlatformAdmin) {
    SidebarItem.entries.filter { it.section != SidebarSection.ADMIN || isPlatformAdmin }
  }

  // Seeded once and kept across recompositions, so later writes to Settings by other code are not
  // re-read here; only members of collapsibleSections get map entries.
  val collapsed =
    remember {
      val stored = settings.getStringOrNull(COLLAPSED_SECTIONS_KEY)
      // Names that match no current enum entry are dropped by mapNotNull; a missing key leaves
      // initial null, which falls back to defaultCollapsed, so a first launch shows every
      // collapsible section collapsed.
      val initial = stored?.split(',')?.mapNotNull { name -> SidebarSection.entries.firstOrNull { it.name == name } }?.toSet()
      mutableStateMapOf<SidebarSection, Boolean>().apply {
        collapsibleSections.forEach { this[it] = (initial ?: defaultCollapsed).contains(it) }
      }
    }
  // Stores only the entries whose value is true, so the saved string always mirrors the map; it
  // must run after the map write so the new value is included.
  fun persistCollapsed() {
    settings.putString(COLLAPSED_SECTIONS_KEY, collapsed.filterValues { it }.keys.joinToString(",") { it.name })
  }

  Column(modifier = modifier.background(colors.canvas)) {
    // Brand block + search trigger.
    Row(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = AiSpacing.md),
      horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      SeldaroLogoMark(size = 20.dp)
      Text(text = "Acme Assistant", style = AiTheme.type.bodyStrong, color = colors.textPrimary)
    }
    // Adding a project routes to OVERVIEW through the same onSelect callback the rows use, so the
    // caller sees it as a normal navigation.
    ProjectScopeSwitcher(dense = dense, onAddProject = { onSelect(SidebarItem.OVERVIEW) }, modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs))
    // The shortcut label may be null on some platforms, in which case SearchPill shows no key hint
    // even in dense mode.
    SearchPill(onClick = onOpenPalette, dense = dense, kbdLabel = capabilities.commandKeyLabel, modifier = Modifier.padding(horizontal = AiSpacing.md))

    // Scrollable middle: every section in entry order (System pinned below).
    Column(
      modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = AiSpacing.sm),
    ) {
      // SYSTEM is excluded here and drawn after the divider, outside the scrolling column, so it
      // stays visible however far the list is scrolled.
      SidebarSection.entries.filter { it != SidebarSection.SYSTEM }.forEach { section ->
        val rows = items.filter { it.section == section }
        // A section with no visible items, such as ADMIN for a non-admin, renders no header
        // either.
        if (rows.isEmpty()) return@forEach
        val collapsible = section in collapsibleSections
        // Sections outside collapsibleSections have no map entry and therefore read as expanded.
        val isCollapsed = collapsed[section] ?: false
        SidebarSectionHeader(
          title = section.label,
          collapsible = collapsible,
          collapsed = isCollapsed,
          onToggle = {
            if (collapsible) {
              // isCollapsed is the value captured in this composition; writing the map triggers
              // recomposition, which rebuilds the lambda with the flipped value, e.g. true becomes
              // false and the rows expand.
              collapsed[section] = !isCollapsed
              persistCollapsed()
            }
          },
        )
        // The exit runs faster than the enter: the 80 ms fade-out ends before the 120 ms shrink,
        // so rows vanish before the space finishes closing.
        AnimatedVisibility(
          visible = !isCollapsed,
          enter = expandVertically(tween(150)) + fadeIn(tween(150)),
          exit = shrinkVertically(tween(120)) + fadeOut(tween(80)),
        ) {
          Column {
            rows.forEach { item -> SidebarRow(item = item, isSelected = item == selected, dense = dense, onClick = { onSelect(item) }) }
          }
        }
      }
    }

    // System pinned above the footer.
    HorizontalDivider(modifier = Modifier.padding(horizontal = AiSpacing.sm), color = colors.borderSubtle)
    Spacer(Modifier.height(AiSpacing.xs))
    // SYSTEM rows get no header and cannot be collapsed, since they bypass the map entirely.
    items.filter { it.section == SidebarSection.SYSTEM }.forEach { item ->
      SidebarRow(item = item, isSelected = item == selected, dense = dense, onClick = { onSelect(item) })
    }
    // When no footer is passed, only the 6 dp spacer follows the system rows.
    footer?.invoke()
    Spacer(Modifier.height(6.dp))
  }
}

/** Is the current user a platform admin (gates the Admin section)? */
@Composable
private fun rememberIsPlatformAdmin(): Boolean {
  // The handler lookup runs once and is remembered; if it throws, runCatching yields null and the
  // function returns false, hiding Admin, and a handler that becomes available later is not picked
  // up.
  val state =
    remember {
      runCatching { AuthHandler.shared().authState }.getOrNull()
    } ?: return false
  val authState = state.collectAsState().value
  // Any state other than Authenticated passes a null role; because authState is collected, a
  // sign-in or role change recomposes Sidebar and re-filters its items.
  return isPlatformAdminRole((authState as? AuthState.Authenticated)?.user?.roleType)
}

/** Command-palette trigger: search glyph + hint; in dense mode it also shows the shortcut label. */
@Composable
private fun SearchPill(
  onClick: () -> Unit,
  dense: Boolean,
  kbdLabel: String?,
  modifier: Modifier = Modifier,
) {
  val colors = AiTheme.colors
  // One interaction source feeds hover tracking and the click; with indication set to null there
  // is no ripple, and the hover background swap is the only visual feedback.
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val shape = RoundedCornerShape(AiRadius.sm)
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .height(if (dense) 28.dp else 40.dp)
        .clip(shape)
        .background(if (hovered) colors.hover else colors.panelAlt, shape)
        .border(AiRadius.hairline, colors.border, shape)
        .hoverable(interaction)
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
        .padding(horizontal = AiSpacing.sm),
    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(Icons.Default.Search, contentDescription = "Search screens and actions", tint = colors.textSecondary, modifier = Modifier.size(14.dp))
    Text(text = "Search…", style = AiTheme.type.caption, color = colors.textSecondary)
    Spacer(Modifier.weight(1f))
    // The key hint appears only in dense mode; in regular mode it stays hidden even when a label
    // is available.
    if (dense && kbdLabel != null) {
      Text(
        text = kbdLabel,
        style = AiTheme.type.overline.copy(fontFamily = AiTheme.type.code.fontFamily),
        color = colors.textTertiary,
        modifier =
          Modifier
            .border(AiRadius.hairline, colors.border, RoundedCornerShape(AiRadius.xs))
            .padding(horizontal = AiSpacing.xs, vertical = 1.dp),
      )
    }
  }
}

/** Uppercase text-tertiary group header; collapsible sections toggle with a chevron. */
@Composable
private fun SidebarSectionHeader(
  title: String,
  collapsible: Boolean,
  collapsed: Boolean,
  onToggle: () -> Unit,
) {
  val colors = AiTheme.colors
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(26.dp)
        .padding(top = AiSpacing.xs)
        .then(if (collapsible) Modifier.clickable(onClick = onToggle) else Modifier)
        .padding(horizontal = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title.uppercase(),
      style = AiTheme.type.overline.copy(letterSpacing = 0.8.sp),
      color = colors.textTertiary,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.weight(1f),
    )
    if (collapsible) {
      // The right-pointing chevron sits at 0° when collapsed and turns 90° clockwise to point down
      // when expanded, animated over 150 ms.
      val rotation by animateFloatAsState(if (collapsed) 0f else 90f, tween(150))
      Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = if (collapsed) "Expand" else "Collapse",
        tint = colors.textTertiary,
        modifier = Modifier.size(12.dp).graphicsLayer { rotationZ = rotation },
      )
    }
  }
}

/**
 * One nav row. Labels cap at 1 line and truncate with "…". Selected → 8% wash + 2px accent bar
 * at the row's leading edge; hover → 5% wash; press → scale(0.98). In dense mode a row with a
 * description shows it as a tooltip.
 */
@Composable
private fun SidebarRow(
  item: SidebarItem,
  isSelected: Boolean,
  dense: Boolean,
  onClick: () -> Unit,
) {
  val colors = AiTheme.colors
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val pressed by interaction.collectIsPressedAsState()
  // Selection wins over hover; the idle colour is the same hue at alpha 0, so the animation fades
  // transparency instead of blending from an unrelated colour.
  val background by animateColorAsState(
    targetValue =
      when {
        isSelected -> colors.textPrimary.copy(alpha = 0.08f)
        hovered -> colors.textPrimary.copy(alpha = 0.05f)
        else -> colors.textPrimary.copy(alpha = 0f)
      },
    animationSpec = tween(100),
  )
  // Uses the default animation spec, unlike the 100 ms tween for the background, and reads the
  // same interaction source the click writes to.
  val scale by animateFloatAsState(targetValue = if (pressed) 0.98f else 1f)
  val content = if (isSelected) colors.textPrimary else colors.textSecondary
  val shape = RoundedCornerShape(AiRadius.sm)

  // The row is built once as a lambda so the same layout can be shown either inside a tooltip
  // wrapper or on its own.
  val row: @Composable () -> Unit =
    @Composable {
      Box(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(horizontal = AiSpacing.sm, vertical = 1.dp)
            .height(if (dense) 30.dp else 46.dp)
            .graphicsLayer {
              scaleX = scale
              scaleY = scale
            }
            .clip(shape)
            .background(background, shape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
      ) {
        // Drawn first, so it sits beneath the icon row; Box alignment centers it vertically, and
        // its own start padding holds it 2 dp in from the leading edge.
        if (isSelected) {
          // 2px accent bar at the leading edge.
          Box(
            Modifier
              .padding(start = 2.dp)
              .size(width = 2.dp, height = 14.dp)
              .clip(RoundedCornerShape(1.dp))
              .background(colors.accent),
          )
        }
        Row(
          modifier = Modifier.padding(start = AiSpacing.md, end = AiSpacing.sm),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(item.iconVector(), contentDescription = item.label, tint = content, modifier = Modifier.size(16.dp))
          Spacer(Modifier.width(AiSpacing.sm))
          Text(
            text = item.label,
            style = AiTheme.type.body,
            color = content,
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }

  val description = item.description
  // Copying description into a local lets the isNullOrBlank check smart-cast it to a non-null
  // String for Text; in regular mode the full-height row shows no tooltip even when a description
  // exists.
  if (!description.isNullOrBlank() && dense) {
    TooltipBox(
      positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
      tooltip = { PlainTooltip { Text(description) } },
      state = rememberTooltipState(),
    ) {
      row()
    }
  } else {
    row()
  }
}
