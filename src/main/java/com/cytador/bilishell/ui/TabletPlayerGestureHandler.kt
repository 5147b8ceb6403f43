/*
 * Turns drags on the player surface into seeking, screen brightness changes or media volume
 * changes, and reports each change through shared feedback text. Drag start saves the position,
 * brightness and volume. Each move adds to the total offset, picks one mode on the first move, and
 * works out the new value from those saved figures. Brightness and volume change right away, but
 * the seek target only goes to currentSeekTo when the drag ends. A cancelled drag drops the
 * pending seek and clears the feedback.
 */
package com.cytador.bilishell.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.tabletGestureHandler(
    player: ExoPlayer,
    activity: Activity?,
    context: Context,
    audioManager: AudioManager,
    currentSeekTo: State<(Long) -> Unit>,
    gestureFeedback: MutableState<String?>
) {
    // An empty dragMode means no mode has been chosen yet; drag start resets it so each gesture
    // picks again.
    var dragMode = ""
    var dragX = 0f
    var dragY = 0f
    var startX = 0f
    var seekStartMs = 0L
    var brightnessStart = 0f
    var volumeStart = 0
    // Holds the latest seek target until the drag ends, so the player seeks once rather than on
    // every move.
    var pendingSeekMs: Long? = null
    // At drag start, a window brightness below 0 (the platform's "no override") falls back to the
    // system setting, scaled from 0..255 to 0..1; a missing setting gives 128, about 0.5.
    detectDragGestures(
        onDragStart = { offset ->
            startX = offset.x
            seekStartMs = player.currentPosition.coerceAtLeast(0L)
            brightnessStart = activity?.window?.attributes?.screenBrightness
                ?.takeIf { it >= 0f }
                ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)
            volumeStart = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            dragX = 0f
            dragY = 0f
            dragMode = ""
            pendingSeekMs = null
        },
        onDragEnd = {
            pendingSeekMs?.let { currentSeekTo.value(it) }
            pendingSeekMs = null
        },
        onDragCancel = {
            pendingSeekMs = null
            gestureFeedback.value = null
        },
        onDrag = { change, dragAmount ->
            change.consume()
            dragX += dragAmount.x
            dragY += dragAmount.y
            // The mode is fixed by the first drag: horizontal seeks, vertical adjusts brightness (left half) or volume (right half)
            if (dragMode.isEmpty()) {
                dragMode = when {
                    // Equal horizontal and vertical totals go to a vertical mode.
                    abs(dragX) > abs(dragY) -> "seek"
                    startX < size.width / 2f -> "brightness"
                    else -> "volume"
                }
            }
            when (dragMode) {
                "seek" -> {
                    // The target is taken from the total drag since start, not added up step by
                    // step, so dragging back undoes the seek.
                    val targetMs = tabletSwipeSeekTarget(
                        startPositionMs = seekStartMs,
                        dragXPx = dragX,
                        viewportWidthPx = size.width,
                        durationMs = player.duration
                    )
                    pendingSeekMs = targetMs
                    // A null target (unknown duration) clears both the pending seek and the text,
                    // so drag end does not seek.
                    gestureFeedback.value = targetMs?.let { "定位 ${formatPlaybackTime(it)}" }
                }
                "brightness" -> {
                    // Dragging up makes dragY negative and brightens; a full-height upward drag
                    // adds 1.0. For example, start 0.5 and dragY of minus a quarter height gives
                    // 0.75.
                    val ratio = (brightnessStart - dragY / size.height.toFloat()).coerceIn(0.01f, 1f)
                    activity?.window?.let { window ->
                        val attrs = window.attributes
                        attrs.screenBrightness = ratio
                        window.attributes = attrs
                    }
                    gestureFeedback.value = "亮度 ${(ratio * 100).roundToInt()}%"
                }
                "volume" -> {
                    // The floor of 1 keeps the percentage below from dividing by zero.
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    // A full-height drag moves through all max steps. For example, max 15, start 5
                    // and dragY of minus a third height gives 5 + 5 = 10.
                    val next = (volumeStart - (dragY / size.height.toFloat() * max)).roundToInt().coerceIn(0, max)
                    // Flags 0 changes the volume without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
                    gestureFeedback.value = "音量 ${(next * 100f / max).roundToInt()}%"
                }
            }
        }
    )
}

/**
 * A drag across the whole width moves by the whole duration, kept within 0..duration. Null when
 * the duration is unknown (0 or less, as C.TIME_UNSET is) or the width is 0.
 */
internal fun tabletSwipeSeekTarget(
    startPositionMs: Long,
    dragXPx: Float,
    viewportWidthPx: Int,
    durationMs: Long
): Long? {
    if (durationMs <= 0L || viewportWidthPx == 0) return null
    // Width 1000 px, duration 600000 ms and a 250 px drag gives 150000 ms ahead; toLong truncates
    // toward zero.
    val deltaMs = dragXPx.toDouble() / viewportWidthPx * durationMs
    return (startPositionMs + deltaMs.toLong()).coerceIn(0L, durationMs)
}

/**
 * "mm:ss", and "h:mm:ss" from one hour on: 65000 gives "01:05", 3723000 gives "1:02:03".
 */
internal fun formatPlaybackTime(ms: Long): String {
    // Integer division drops the milliseconds, so 65999 also gives "01:05".
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
