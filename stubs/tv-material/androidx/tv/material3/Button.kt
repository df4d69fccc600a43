// A small stand-in for androidx.tv:tv-material, which is not served here. It keeps only the
// members this app calls, with the same names and parameter names, and hands the work on to
// androidx.compose.material3 and androidx.compose.foundation. This file: the tv Button and
// ButtonDefaults with the state holders they return.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as M3Theme

@Immutable
class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

/**
 * Only focused and pressed scales are held, and resting and disabled are fixed at 1 in the Button
 * below; tv-material's ButtonScale also takes a resting scale and disabled and focused-disabled
 * ones.
 */
@Immutable
class ButtonScale internal constructor(
    internal val focusedScale: Float,
    internal val pressedScale: Float,
)

/**
 * One shape serves every state here, whereas tv-material's ButtonShape holds separate focused,
 * pressed, disabled and focused-disabled shapes.
 */
@Immutable
class ButtonShape internal constructor(internal val shape: Shape)

/** A null stroke draws no border in that state. */
@Immutable
class ButtonBorder internal constructor(
    internal val border: BorderStroke?,
    internal val focusedBorder: BorderStroke?,
    internal val pressedBorder: BorderStroke?,
)

object ButtonDefaults {
    val ContentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp)

    @Composable
    fun colors(
        containerColor: Color = M3Theme.colorScheme.onSurface.copy(alpha = 0.8f),
        contentColor: Color = M3Theme.colorScheme.surface,
        focusedContainerColor: Color = M3Theme.colorScheme.onSurface,
        focusedContentColor: Color = M3Theme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = M3Theme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        disabledContentColor: Color = M3Theme.colorScheme.onSurface,
    ) = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    /** The resting scale is 1. */
    fun scale(focusedScale: Float = 1.1f, pressedScale: Float = 1f) =
        ButtonScale(focusedScale, pressedScale)

    fun shape(shape: Shape = CircleShape) = ButtonShape(shape)

    fun border(
        border: BorderStroke? = null,
        focusedBorder: BorderStroke? = border,
        pressedBorder: BorderStroke? = focusedBorder,
    ) = ButtonBorder(border, focusedBorder, pressedBorder)
}

private val SelectKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * Takes focus, and clicks on the D-pad centre or Enter key (a long press of it calls
 * [onLongClick]); like tv-material, it does not take touch taps itself. Its colours, border and
 * scale follow the focus and press state of [interactionSource]; the content colour reaches Text
 * and Icon through [LocalContentColor].
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    // The key press in progress, and whether a long press already took it.
    var keyPress by remember { mutableStateOf<PressInteraction.Press?>(null) }
    var longPressed by remember { mutableStateOf(false) }

    val containerColor = when {
        !enabled -> colors.disabledContainerColor
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        !enabled -> colors.disabledContentColor
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    val stroke = when {
        pressed && enabled -> border.pressedBorder
        focused -> border.focusedBorder
        else -> border.border
    }
    val targetScale = when {
        !enabled -> 1f
        pressed -> scale.pressedScale
        focused -> scale.focusedScale
        else -> 1f
    }
    val animatedScale by animateFloatAsState(targetScale, label = "tvButtonScale")

    val clickModifier = Modifier
        .semantics(mergeDescendants = true) {
            // `this.` picks the semantics actions, not the parameters of the same names.
            role = Role.Button
            this.onClick { if (enabled) currentOnClick(); enabled }
            if (onLongClick != null) this.onLongClick { if (enabled) currentOnLongClick?.invoke(); enabled }
            if (!enabled) disabled()
        }
        .onKeyEvent { event ->
            if (!enabled || event.key !in SelectKeys) return@onKeyEvent false
            when (event.type) {
                KeyEventType.KeyDown -> {
                    if (keyPress == null) {
                        longPressed = false
                        keyPress = PressInteraction.Press(Offset.Zero).also { source.tryEmit(it) }
                    }
                    if (event.nativeKeyEvent.isLongPress && !longPressed) {
                        currentOnLongClick?.let { longPressed = true; it() }
                    }
                    true
                }
                KeyEventType.KeyUp -> {
                    // A key that went down elsewhere (say, on the screen before) does not click.
                    val press = keyPress ?: return@onKeyEvent false
                    source.tryEmit(PressInteraction.Release(press))
                    keyPress = null
                    if (!longPressed) currentOnClick()
                    true
                }
                else -> false
            }
        }
        .focusable(interactionSource = source)

    androidx.compose.material3.Surface(
        modifier = modifier
            .graphicsLayer { scaleX = animatedScale; scaleY = animatedScale }
            .then(clickModifier),
        shape = shape.shape,
        color = containerColor,
        contentColor = contentColor,
        border = stroke,
    ) {
        ProvideTextStyle(M3Theme.typography.labelLarge) {
            Row(
                modifier = Modifier
                    .defaultMinSize(minWidth = 58.dp, minHeight = 40.dp)
                    .padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}
