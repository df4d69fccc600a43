/*
 * Builds the shared pieces of the player's side sheet: a header row, section tabs and selectable
 * option rows. Each piece is a TV-material button that switches to DalvaTecRed when focused and
 * DalvaTecRedPressed when pressed, so D-pad focus stays visible. PlayerSheetHeader places caller
 * content and uses isTv to decide whether a touch close button is shown. PlayerTab and
 * PlayerOptionRow take their resting colors from a selected flag passed in by the caller. The
 * pieces share no state; only PlayerOptionRow keeps local focus state, which it uses to restyle
 * its contents.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.util.isTv

/** Header row: caller content on the left, [hint] on the right, and a close button when not on TV. */
@Composable
fun PlayerSheetHeader(hint: String, onClose: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Read from the current Context on each composition; when it is true no close button is drawn,
    // so onClose is never wired to anything in that case.
    val tv = isTv(LocalContext.current)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        // The weighted spacer takes all leftover width, which pushes the hint and close button to
        // the right edge however wide the caller content is.
        Spacer(Modifier.weight(1f))
        Text(hint, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp)
        if (!tv) {
            Spacer(Modifier.width(16.dp))
            // The close button is shown only on non-TV devices.
            PlayerCloseButton(onClick = onClose)
        }
    }
}

/** Circular close button on a translucent-white base. */
@Composable
private fun PlayerCloseButton(onClick: () -> Unit) {
    // Focused scale is 1f, so focus shows only through the container color, while a press shrinks
    // the button to 92%; zero padding keeps the 22dp icon centred in the 48dp circle.
    com.dalvatec.app.ui.common.Button(
        onClick = onClick,
        modifier = Modifier.size(48.dp),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.15f),
            contentColor = Color.White,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        shape = ButtonDefaults.shape(shape = CircleShape),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.92f),
        contentPadding = PaddingValues(0.dp),
    ) {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Close",
            modifier = Modifier.size(22.dp),
        )
    }
}

/** Row backgrounds: normal and selected. */
private val RowBg = Color(0xFF1C1C1C)
/**
 * RowBg is the resting color for unselected tabs and rows, and RowSelectedBg is used only by the
 * selected PlayerOptionRow.
 */
private val RowSelectedBg = Color(0xFF3A3A3A)

/** A section-nav pill; white when [selected]. */
@Composable
fun PlayerTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // selected changes only the resting colors; once focused or pressed, a selected and an
    // unselected tab differ only in font weight.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Color.White else RowBg,
            contentColor = if (selected) Color.Black else Color.White.copy(alpha = 0.8f),
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * A selectable list row: red left accent + title + optional subtitle, with optional
 * right-side [badge], [badgeIcon] (checkmark) and a "Сейчас" marker when [selected].
 */
@Composable
fun PlayerOptionRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    badge: String? = null,
    badgeIcon: Boolean = false,
) {
    // Focus is tracked here because the accent bar, texts and icon must recolor when the container
    // turns DalvaTecRed; remember keeps the value across recompositions, but it starts false again
    // if the row leaves composition.
    var isFocused by remember { mutableStateOf(false) }
    // onFocusChanged is chained after the caller's modifier, so callers can add modifiers without
    // losing focus tracking.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused },
        colors = ButtonDefaults.colors(
            containerColor = if (selected) RowSelectedBg else RowBg,
            contentColor = Color.White,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // On the selected row the accent is DalvaTecRed, but it flips to white while focused
            // so it stays visible against the DalvaTecRed container; unselected rows keep the 4dp
            // slot transparent so their titles line up with the selected one.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(32.dp)
                    .background(
                        if (selected) (if (isFocused) Color.White else DalvaTecRed) else Color.Transparent,
                        RoundedCornerShape(2.dp)
                    )
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title column only the width left after the trailing items, so
            // long titles ellipsize instead of pushing badges off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    fontSize = 18.sp,
                    fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Normal,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle, the default, skips the second line, so the row holds a single
                // text line.
                if (subtitle.isNotEmpty()) {
                    Text(
                        subtitle,
                        fontSize = 13.sp,
                        color = Color.White.copy(alpha = if (isFocused) 0.9f else 0.6f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Only null hides the badge; an empty string still adds the 12dp spacer.
            if (badge != null) {
                Spacer(Modifier.width(12.dp))
                Text(
                    badge,
                    fontSize = 13.sp,
                    color = Color.White.copy(alpha = if (isFocused) 0.9f else 0.55f),
                )
            }
            // The tint turns white while focused for the same reason as the accent bar.
            if (badgeIcon) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (isFocused) Color.White else Color(0xFF4CAF50),
                )
            }
            // The badge, the icon and the "Сейчас" marker can all appear at once, in that order;
            // for example, a badge "1080p" with badgeIcon true and selected true puts three items
            // after the title.
            if (selected) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "Сейчас",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isFocused) Color.White else DalvaTecRed,
                )
            }
        }
    }
}
