/*
 * Draws a fixed-height header row with a hamburger button at the left, the current section title,
 * and a right-aligned group of History, Favorites and Profile buttons. TopBar only lays out the
 * row and routes clicks: icon clicks become onSectionSelected calls, while the hamburger and
 * profile buttons use their own callbacks. The three private buttons share one pattern. A
 * transparent Button holds an inner rounded tile, and the tile's colour comes from a remembered
 * focus flag that onFocusChanged updates, so gaining focus turns the tile FocusRed with white
 * content. PHONE_SCALE enlarges icons and text when isPhone() is true.
 */
package com.dalvatec.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.headerStartPadding
import com.dalvatec.app.ui.common.iconButtonSize
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isPhone

// Background of a focused header button.
private val FocusRed = Color(0xFFE50914)

/**
 * Local alias of the shared padding, so the inner tile leaves the same margin inside every button.
 */
private val ICON_BG_PADDING = com.dalvatec.app.ui.common.ICON_BG_PADDING
/**
 * Used both as the Button shape and as the tile clip, so the button's shape and its visible tile
 * share the same rounded corners.
 */
private val ICON_BG_SHAPE = RoundedCornerShape(8.dp)

// Scale factor for icon and text sizes on phones.
private val PHONE_SCALE @Composable get() = if (isPhone()) 1.35f else 1f
/**
 * A getter, so iconButtonSize is read again each time a button is composed rather than once at
 * class load.
 */
private val ICON_BUTTON_SIZE @Composable get() = iconButtonSize

/**
 * Top bar: a hamburger button, the current section title, and utility icons for
 * History / Favorites / Profile pinned on the right.
 */
@Composable
fun TopBar(
    currentSection: AppSection,
    onSectionSelected: (AppSection) -> Unit,
    user: AuthUser?,
    onProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentFocusRequester: FocusRequester? = null,
    /** Called when the hamburger is clicked. */
    onLogoClick: () -> Unit = {},
    /** Focus requester attached to the hamburger. */
    logoFocus: FocusRequester? = null,
    /** When false the hamburger can't take focus. */
    logoEnabled: Boolean = true,
) {
    // The whole header has the fixed headerHeight, the theme background and only horizontal
    // padding, so the buttons centre vertically in the full height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(headerHeight)
            .background(ink.bg)
            .padding(horizontal = headerStartPadding, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The focus requester is attached only when the caller passes one, which lets the caller
        // move focus onto the hamburger; with null, the plain Modifier adds nothing.
        HamburgerButton(
            onClick = onLogoClick,
            enabled = logoEnabled,
            modifier = if (logoFocus != null) Modifier.focusRequester(logoFocus) else Modifier,
        )
        // Fixed gap between the hamburger and the title.
        Spacer(Modifier.width(16.dp))
        // Section title; not focusable.
        Box(
            modifier = Modifier.focusProperties { canFocus = false },
            contentAlignment = Alignment.TopStart,
        ) {
            // Line height equals font size (22sp on phones, 20sp otherwise), so the title adds no
            // extra vertical space inside the fixed-height header.
            Text(
                text = currentSection.title,
                color = ink.content,
                fontSize = if (isPhone()) 22.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (isPhone()) 22.sp else 20.sp,
            )
        }
        // Weighted spacer takes all remaining width, pushing the icon group to the right edge
        // whatever the title length.
        Spacer(Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selected is true only when this icon's section is the current one, and the click
            // reports that fixed section, not the current one.
            UtilityIcon(
                section = AppSection.HISTORY,
                selected = currentSection == AppSection.HISTORY,
                onClick = { onSectionSelected(AppSection.HISTORY) },
            )
            // Same pattern as History, for the Favorites section.
            UtilityIcon(
                section = AppSection.FAVORITES,
                selected = currentSection == AppSection.FAVORITES,
                onClick = { onSectionSelected(AppSection.FAVORITES) },
            )
            // The profile button does not go through onSectionSelected; it calls the caller's
            // onProfileClick directly.
            ProfileButton(user = user, onClick = onProfileClick)
        }
    }
}

/** Hamburger menu button. */
@Composable
private fun HamburgerButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Focus flag kept per button instance and written by onFocusChanged below; changing it
    // recomposes the tile and icon colours.
    var focused by remember { mutableStateOf(false) }
    // Unfocused tile is a faint wash of the content colour, stronger on phones (alpha 0.20 versus
    // 0.12).
    val bg = if (focused) FocusRed else ink.content.copy(alpha = if (isPhone()) 0.20f else 0.12f)
    val contentColor = if (focused) Color.White else ink.content
    // Disabled: the button can't take focus. Enabled: moving focus Left from it is cancelled.
    val focusModifier = if (!enabled) {
        // Disabled: the button is removed from focus traversal, so D-pad focus skips it.
        Modifier.focusProperties { canFocus = false }
    } else {
        // Enabled: pressing Left while the hamburger has focus is cancelled, so focus stays on it
        // and does not leave the header.
        Modifier.focusProperties { left = FocusRequester.Cancel }
    }
    // The container stays transparent when focused and focusedScale is 1, so the button neither
    // changes colour nor grows itself; all focus feedback comes from the inner tile's bg.
    Button(
        onClick = onClick,
        modifier = modifier.size(ICON_BUTTON_SIZE).then(focusModifier).onFocusChanged { focused = it.isFocused },
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = ICON_BG_SHAPE),
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The outer box fills the button and is padded by ICON_BG_PADDING on every side; the inner
        // tile is the button size minus twice that padding, so it fits exactly.
        Box(
            modifier = Modifier.size(ICON_BUTTON_SIZE).padding(ICON_BG_PADDING),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(ICON_BUTTON_SIZE - ICON_BG_PADDING * 2)
                    .clip(ICON_BG_SHAPE)
                    .background(bg),
                contentAlignment = Alignment.Center,
            ) {
                // On phones the icon is 24dp × 1.35 = 32.4dp; elsewhere it is 24dp.
                Icon(
                    imageVector = Icons.Filled.Menu,
                    contentDescription = "Меню",
                    modifier = Modifier.size(24.dp * PHONE_SCALE),
                    tint = contentColor,
                )
            }
        }
    }
}

/**
 * Round icon button for a section, taking its icon and description from the AppSection. Colours
 * are chosen by priority: focus wins, then selection, then idle. For example, a selected icon that
 * has focus shows a FocusRed tile with a white icon.
 */
@Composable
private fun UtilityIcon(
    section: AppSection,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // Idle tiles use alpha 0.06, and a selected one stands out with alpha 0.15.
    val bg = when {
        focused -> FocusRed
        selected -> ink.content.copy(alpha = 0.15f)
        else -> ink.content.copy(alpha = 0.06f)
    }
    // Unselected icons are dimmed to 85% opacity; selected ones use the full content colour.
    val contentColor = when {
        focused -> Color.White
        selected -> ink.content
        else -> ink.content.copy(alpha = 0.85f)
    }
    Button(
        onClick = onClick,
        modifier = modifier.size(ICON_BUTTON_SIZE).onFocusChanged { focused = it.isFocused },
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = ICON_BG_SHAPE),
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.size(ICON_BUTTON_SIZE).padding(ICON_BG_PADDING),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(ICON_BUTTON_SIZE - ICON_BG_PADDING * 2)
                    .clip(ICON_BG_SHAPE)
                    .background(bg),
                contentAlignment = Alignment.Center,
            ) {
                // The section title serves as the accessibility description, so each icon is
                // announced by its section name.
                Icon(
                    imageVector = section.icon,
                    contentDescription = section.title,
                    modifier = Modifier.size(22.dp * PHONE_SCALE),
                    tint = contentColor,
                )
            }
        }
    }
}

/** Profile avatar — shows the user's initial when the user has a name, else the profile icon. */
@Composable
private fun ProfileButton(
    user: AuthUser?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // Any non-null user gets a FocusRed tile even without focus, so for a signed-in user, focus
    // does not change the tile colour. Only a null user shows the faint tile.
    val bg = when {
        focused -> FocusRed
        user != null -> FocusRed
        else -> ink.content.copy(alpha = if (isPhone()) 0.20f else 0.12f)
    }
    // White content goes with either red case above, so the text or icon stays readable on the red
    // tile.
    val contentColor = if (focused || user != null) Color.White else ink.content
    Button(
        onClick = onClick,
        modifier = modifier.size(ICON_BUTTON_SIZE).onFocusChanged { focused = it.isFocused },
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = ICON_BG_SHAPE),
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier.size(ICON_BUTTON_SIZE).padding(ICON_BG_PADDING),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(ICON_BUTTON_SIZE - ICON_BG_PADDING * 2)
                    .clip(ICON_BG_SHAPE)
                    .background(bg),
                contentAlignment = Alignment.Center,
            ) {
                // isNotBlank guarantees the name has at least one character, so first() below
                // cannot throw. A null user, or one with a blank name, falls through to the
                // profile icon.
                if (user != null && user.name.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .size(24.dp * PHONE_SCALE)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the upper-cased first character; a user named "anna" shows "A" at
                        // 14sp, or 18.9sp on phones.
                        Text(
                            text = user.name.first().toString().uppercase(),
                            color = contentColor,
                            fontSize = 14.sp * PHONE_SCALE,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 14.sp * PHONE_SCALE,
                        )
                    }
                } else {
                    // Falls back to the PROFILE section's icon, tinted white for a signed-in user
                    // and with the content colour otherwise.
                    Icon(
                        imageVector = AppSection.PROFILE.icon,
                        contentDescription = "Профиль",
                        modifier = Modifier.size(22.dp * PHONE_SCALE),
                        tint = contentColor,
                    )
                }
            }
        }
    }
}
