/*
 * Draws a fixed-width navigation drawer of app sections and reports choices and close requests
 * back to the caller. SideMenu keeps two focus requesters: one tied to the row matching
 * currentSection and one to the first row. Each time expanded turns true, it focuses the active
 * row, or the top row when the current section is not listed. Right arrow and item clicks close
 * the drawer asking for content focus, while Back closes it without. MenuItemRow draws each row,
 * tracking its own focus to choose colours and sizing everything by isPhone().
 */
package com.dalvatec.app.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isPhone

/**
 * Background of whichever row holds focus, drawn behind white icon and text.
 */
private val FocusRed = Color(0xFFE50914)

/**
 * Rows appear in this order; the first entry always carries topItemFocus.
 */
private val MENU_ITEMS = listOf(
    AppSection.SEARCH, AppSection.HOME, AppSection.MOVIES, AppSection.SERIES,
    AppSection.COLLECTIONS, AppSection.CATEGORIES, AppSection.HISTORY, AppSection.FAVORITES,
    AppSection.PROFILE,
)

/**
 * Side navigation drawer listing the app sections. Right arrow or selecting an item closes it
 * and moves focus to the content; Back closes it too.
 */
@Composable
fun SideMenu(
    currentSection: AppSection,
    expanded: Boolean,
    onSectionSelected: (AppSection) -> Unit,
    onClose: (focusContent: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 280.dp,
) {
    val topItemFocus = remember { FocusRequester() }
    // Attached only to the row equal to currentSection, so it is unattached when that section is
    // not in MENU_ITEMS.
    val activeItemFocus = remember { FocusRequester() }

    // Focus the active item (or top item) whenever the drawer opens.
    LaunchedEffect(expanded) {
        if (expanded) {
            // runCatching stops an exception from requestFocus, such as one for a requester not
            // yet attached, from escaping the effect.
            runCatching {
                // Example: currentSection HISTORY focuses the HISTORY row; a section outside the
                // list falls back to SEARCH, the first row.
                if (currentSection in MENU_ITEMS) activeItemFocus.requestFocus() else topItemFocus.requestFocus()
            }
        }
    }

    // Back closes the drawer without moving focus to the content.
    BackHandler(enabled = expanded) { onClose(false) }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(width)
            .background(ink.bg)
            .onKeyEvent { ev ->
                if (!expanded) return@onKeyEvent false
                // Right closes with true so the caller moves focus into the content, and returning
                // true consumes the key.
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionRight) {
                    onClose(true); true
                } else if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionLeft) {
                    // Left is consumed while expanded, so it triggers no focus movement from the
                    // drawer.
                    true // consumed
                } else false
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxHeight().padding(vertical = 8.dp)) {
            // The inner column scrolls because nine rows at 92.dp on phones need 828.dp plus
            // padding, more than many screens offer.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                for (item in MENU_ITEMS) {
                    val selected = item == currentSection
                    MenuItemRow(
                        section = item,
                        selected = selected,
                        onClick = {
                            onSectionSelected(item)
                            onClose(true)
                        },
                        modifier = Modifier
                            .then(if (selected) Modifier.focusRequester(activeItemFocus) else Modifier)
                            .then(if (item == MENU_ITEMS.first()) Modifier.focusRequester(topItemFocus) else Modifier),
                    )
                }
            }
        }
    }
}

@Composable
private fun MenuItemRow(
    section: AppSection,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Updated by onFocusChanged below and read by the colour, weight and text choices.
    var focused by remember { mutableStateOf(false) }
    val isPhone = isPhone()
    val rowHeight = if (isPhone) 92.dp else 52.dp
    // Focus outranks selection: a row that is both focused and selected shows FocusRed, not the
    // translucent tint.
    val bg = when {
        focused -> FocusRed
        selected -> ink.content.copy(alpha = 0.15f)
        else -> Color.Transparent
    }
    val fg = when {
        focused -> Color.White
        selected -> ink.content
        else -> ink.content.copy(alpha = 0.85f)
    }

    // The button's own container is transparent, its shape rectangular and its focused scale 1, so
    // the only highlight is the Row's bg and rows never grow on focus.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(rowHeight)
            .onFocusChanged { focused = it.isFocused },
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        shape = ButtonDefaults.shape(shape = RectangleShape),
        contentPadding = PaddingValues(0.dp),
        scale = ButtonDefaults.scale(focusedScale = 1f),
    ) {
        // The Row repeats rowHeight because contentPadding is zero, letting bg fill the whole
        // button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .background(bg)
                .padding(horizontal = if (isPhone) 32.dp else 20.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = section.icon,
                contentDescription = null,
                tint = fg,
                modifier = Modifier.size(if (isPhone) 30.dp else 22.dp),
            )
            Spacer(Modifier.width(if (isPhone) 20.dp else 14.dp))
            Text(
                text = section.title,
                color = fg,
                fontSize = if (isPhone) 21.sp else 16.sp,
                fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = if (isPhone) 21.sp else 16.sp,
            )
        }
    }
}
