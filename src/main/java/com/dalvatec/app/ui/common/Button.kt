/*
 * Wraps the TV Material3 button so it also responds to touch taps and long presses through a
 * pointer gesture detector. The detector turns each press into press interactions on an
 * interaction source that it shares with the inner button, so the button's pressed look follows
 * touch input. On devices that are not TVs, the button is made unfocusable.
 */
package com.dalvatec.app.ui.common

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.tv.material3.ButtonBorder
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ButtonScale
import androidx.tv.material3.ButtonShape
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.launch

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
    content: @Composable RowScope.() -> Unit
) {
    // The same source is passed to the inner button, so interactions emitted by the gesture
    // detector drive its pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val coroutineScope = rememberCoroutineScope()
    // These updated-state holders let the long-lived gesture block read the latest callbacks and
    // enabled flag without being restarted.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    val currentEnabled by rememberUpdatedState(enabled)
    val context = LocalContext.current
    // The device type is read once and kept for the life of this composition.
    val isPhone = remember { !isTv(context) }
    // On non-TV devices the button is driven by touch only and must not take focus
    val phoneModifier = if (isPhone) {
        Modifier.focusProperties { canFocus = false }
    } else {
        Modifier
    }
    // The key restarts the detector only when long-press support is switched on or off, since
    // onLongPress is fixed when detection starts.
    val pointerModifier = modifier.then(phoneModifier).pointerInput(onLongClick != null) {
        detectTapGestures(
            onLongPress = if (onLongClick != null) {
                { if (currentEnabled) currentOnLongClick?.invoke() }
            } else {
                null
            },
            onPress = { pressPoint ->
                if (currentEnabled) {
                    val press = PressInteraction.Press(pressPoint)
                    // The emit is launched rather than awaited, so waiting for the release begins
                    // at once.
                    coroutineScope.launch { interactionSource.emit(press) }
                    // This is true when the pointer is lifted and false when the gesture is
                    // cancelled, which picks Release or Cancel below.
                    val success = tryAwaitRelease()
                    coroutineScope.launch {
                        interactionSource.emit(
                            if (success) {
                                PressInteraction.Release(press)
                            } else {
                                PressInteraction.Cancel(press)
                            }
                        )
                    }
                }
            },
            onTap = { if (currentEnabled) currentOnClick() },
        )
    }

    androidx.tv.material3.Button(
        onClick,
        pointerModifier,
        onLongClick,
        enabled,
        scale = scale,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content
    )
}
