/*
 * Draws a watch room's overlay: a feed of reactions, a row of member avatars and a dialog for
 * picking a reaction. Reaction kinds travel as plain strings, and reactionOf turns each kind into
 * an icon and a tint. The picker hands the chosen kind to onPick. ReactionFeed resolves each
 * ShownReaction's kind through reactionOf. The "pause" kind has its own entry outside
 * ROOM_REACTIONS, so it never appears among the round picker buttons. Only non-hosts get the
 * separate button that sends it.
 */
package com.dalvatec.app.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.data.model.RoomMember
import com.dalvatec.app.data.model.RoomState
import com.dalvatec.app.ui.common.BackGuard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.onBackRelease
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink

/** Контур лица с глазами, 24×24 — общая основа самодельных иконок эмоций. */
private const val FACE =
    "M11.99 2C6.47 2 2 6.48 2 12s4.47 10 9.99 10C17.52 22 22 17.52 22 12S17.52 2 11.99 2zM12 20c-4.42 0-8-3.58-8-8s3.58-8 8-8 8 3.58 8 8-3.58 8-8 8zM15.5 11a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3zm-7 0a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3z"

/**
 * reactionOf checks this kind first, so it maps to PAUSE_REACTION and not to the fallback entry.
 */
const val REACTION_PAUSE = "pause"   // viewer просит паузу

/** Реакции, доступные в пикере; первая — запасная для неизвестных видов. */
val ROOM_REACTIONS: List<RoomReaction> = listOf(
    RoomReaction("like", Icons.Filled.ThumbUp, Color(0xFF3EA6FF)),
    RoomReaction("laugh", svgIcon("laugh", FACE + "M12 17.5c2.33 0 4.31-1.46 5.11-3.5H6.89c.8 2.04 2.78 3.5 5.11 3.5z"), Color(0xFFFFD54A)),
    RoomReaction("wow", svgIcon("wow", FACE + "M12 13a2.5 2.5 0 1 0 0 5 2.5 2.5 0 0 0 0-5z"), Color(0xFFFFB74D)),
    RoomReaction("love", Icons.Filled.Favorite, Color(0xFFFF4D6D)),
    RoomReaction("sad", svgIcon("sad", FACE + "M12 14c-2.33 0-4.32 1.45-5.12 3.5h1.67c.69-1.19 1.97-2 3.45-2s2.75.81 3.45 2h1.67c-.8-2.05-2.79-3.5-5.12-3.5z"), Color(0xFF90CAF9)),
)
/**
 * Kept out of ROOM_REACTIONS so the picker row shows no pause button. The feed can still resolve
 * the kind through reactionOf.
 */
private val PAUSE_REACTION = RoomReaction(REACTION_PAUSE, Icons.Filled.Pause, Color.White)

/**
 * The viewport is 24×24, matching the 24dp size, so path coordinates map one to one. The white
 * fill lets Icon's tint recolour the shape.
 */
private fun svgIcon(name: String, path: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathParser().parsePathString(path).toNodes(), fill = SolidColor(Color.White))
        .build()

/** Реакция по её виду; неизвестный вид даёт первую из списка. */
fun reactionOf(kind: String): RoomReaction {
    // Checked before the list lookup because ROOM_REACTIONS has no "pause" entry.
    if (kind == REACTION_PAUSE) return PAUSE_REACTION
    // A kind not in the list falls back to index 0, so an unknown kind such as "clap" shows as
    // "like". The list is non-empty, so index 0 always exists.
    return ROOM_REACTIONS.firstOrNull { it.kind == kind } ?: ROOM_REACTIONS[0]
}

/** Лента реакций: каждая появляется с проявлением и сдвигом справа, исчезает затуханием. */
@Composable
fun ReactionFeed(items: List<ShownReaction>, isHost: Boolean, modifier: Modifier = Modifier) {
    // Alignment.End keeps rows of different widths flush against the right edge.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
        items.forEach { item ->
            key(item.key) {
                // Decides both the text suffix and, for the host, the highlighted background of
                // this row.
                val isPause = item.kind == REACTION_PAUSE
                // The state starts false and targets true, so the enter animation runs as soon as
                // the item is composed. Because it sits inside key(item.key), each new key gets
                // its own state and animates in, while existing items keep theirs.
                AnimatedVisibility(
                    visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                    enter = fadeIn() + slideInHorizontally(initialOffsetX = { it / 2 }),
                    exit = fadeOut(),
                ) {
                    // Only a pause request seen by the host gets the red background. Every other
                    // row, including a pause seen by a viewer, uses translucent black.
                    Row(
                        Modifier.background(
                            if (isPause && isHost) DalvaTecRed else Color.Black.copy(alpha = 0.7f),
                            RoundedCornerShape(24.dp),
                        ).padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A pause item resolves to PAUSE_REACTION here, and an unknown kind falls
                        // back to the first reaction.
                        val r = reactionOf(item.kind)
                        Icon(r.icon, null, Modifier.size(28.dp), tint = r.color)
                        Spacer(Modifier.width(10.dp))
                        // Pause rows append a request phrase to the sender's name. Every other
                        // kind shows the name alone.
                        Text(
                            if (isPause) "${item.name} просит паузу" else item.name,
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/** Аватары участников: круг с первой буквой имени, рамка показывает онлайн, красный фон — хост. */
@Composable
fun RoomMembersBar(room: RoomState, modifier: Modifier = Modifier) {
    // Negative spacing overlaps neighbouring avatars by 8dp each. With three members of 40dp, the
    // row is 40·3 − 8·2 = 104dp wide.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy((-8).dp), verticalAlignment = Alignment.CenterVertically) {
        room.members.forEach { m ->
            Box(
                Modifier.size(40.dp)
                    .border(3.dp, if (m.online) Color(0xFF2E9E5B) else Color.White.copy(alpha = 0.25f), CircleShape)
                    .padding(3.dp)
                    .background(if (m.host) DalvaTecRed else Color(0xFF3A3A3A), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty name yields an empty string rather than throwing, so the
                // circle is simply left blank.
                Text(m.name.take(1).uppercase(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Popup выбора реакции. Фокус ставится на первую кнопку через кадр после появления.
 * Не-хосту снизу показывается кнопка «Попросить паузу».
 */
@Composable
fun ReactionPicker(isHost: Boolean, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val firstFocus = remember { FocusRequester() }
    // Unit as the key runs this once, when the picker first enters composition.
    LaunchedEffect(Unit) {
        // Waiting one frame lets the dialog content compose and attach firstFocus to the first
        // button before focus is requested.
        withFrameNanos { }
        // runCatching swallows a failure of requestFocus, so a missing target leaves focus unset
        // instead of crashing.
        runCatching { firstFocus.requestFocus() }
    }
    // A dismiss request from the dialog reaches onDismiss only when BackGuard.allow() returns
    // true.
    Dialog(onDismissRequest = { if (BackGuard.allow()) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // onBackRelease gets the same onDismiss, giving back-key release its own path to close the
        // dialog.
        Column(
            Modifier.onBackRelease(onDismiss).padding(16.dp).widthIn(max = 640.dp).fillMaxWidth()
                .background(ink.surface, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Only the button at index 0 carries firstFocus, so the initial focus always lands
                // on the first reaction.
                ROOM_REACTIONS.forEachIndexed { index, r ->
                    Button(
                        onClick = { onPick(r.kind) },
                        modifier = Modifier.size(72.dp).let { if (index == 0) it.focusRequester(firstFocus) else it },
                        shape = ButtonDefaults.shape(CircleShape),
                        scale = ButtonDefaults.scale(focusedScale = 1.12f),
                        colors = ButtonDefaults.colors(containerColor = ink.card, focusedContainerColor = DalvaTecRed),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                            Icon(r.icon, null, Modifier.size(34.dp), tint = Color.White)
                        }
                    }
                }
            }
            // Hosts get no pause button. A non-host's tap sends REACTION_PAUSE through the same
            // onPick as the reactions.
            if (!isHost) DialogButton("Попросить паузу", false, onClick = { onPick(REACTION_PAUSE) })
        }
    }
}
