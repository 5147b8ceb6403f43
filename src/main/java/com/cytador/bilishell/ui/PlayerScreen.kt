/*
 * The player: loads a collection's episodes, resumes at the stored episode and position, and plays
 * each episode's stream in one ExoPlayer that the screen creates and releases. Portrait shows the
 * video at 16:9 above the title, the action row and the episode list; fullscreen shows the video
 * alone in landscape. On a tablet, drags on the video seek or change brightness and volume. Remote
 * keys move a focus through the video, the action row and the episodes, and drive playback in
 * fullscreen.
 */
package com.cytador.bilishell.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.cytador.bilishell.R
import com.cytador.bilishell.data.PlaybackMemory
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    video: VideoItem,
    isTablet: Boolean,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Null while loading; empty when the collection has no playable episode.
    var episodes by remember(video) { mutableStateOf<List<VideoRepository.Episode>?>(null) }
    var currentIndex by remember(video) { mutableIntStateOf(0) }
    var loadFailed by remember(video) { mutableStateOf(false) }
    var isFullscreen by remember { mutableStateOf(false) }
    val gestureFeedback = remember { mutableStateOf<String?>(null) }
    val player = remember { ExoPlayer.Builder(context).build() }
    // The episode whose media the player holds, so its position is stored when it is left.
    val playingEpisode = remember { mutableStateOf<VideoRepository.Episode?>(null) }
    val mediaSourceFactory = remember {
        ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory()
                .setUserAgent(VideoRepository.UA)
                .setDefaultRequestProperties(mapOf("Referer" to VideoRepository.REFERER))
        )
    }

    fun storePosition() {
        playingEpisode.value?.let { PlaybackMemory.savePositionMs(context, video, it, player.currentPosition) }
    }

    fun playEpisode(index: Int) {
        if (index == currentIndex || index !in episodes.orEmpty().indices) return
        currentIndex = index
    }

    fun seekBy(deltaMs: Long) = player.seekTo((player.currentPosition + deltaMs).coerceAtLeast(0L))

    // What the action row and the remote keys do.
    fun carryOut(command: PlayerKeyCommand, episodeIndex: Int = currentIndex, seekDeltaMs: Long = 0L) {
        when (command) {
            PlayerKeyCommand.NONE -> Unit
            PlayerKeyCommand.TOGGLE_PLAY_PAUSE -> if (player.playWhenReady) player.pause() else player.play()
            PlayerKeyCommand.SEEK_BACK, PlayerKeyCommand.SEEK_FORWARD -> seekBy(seekDeltaMs)
            PlayerKeyCommand.PLAY_EPISODE -> playEpisode(episodeIndex)
            PlayerKeyCommand.PREVIOUS_EPISODE -> playEpisode(currentIndex - 1)
            PlayerKeyCommand.NEXT_EPISODE -> playEpisode(currentIndex + 1)
            PlayerKeyCommand.ENTER_FULLSCREEN -> isFullscreen = true
        }
    }

    var focusState by remember { mutableStateOf(PlayerFocusState()) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }

    // Fullscreen takes the remote's playback keys; otherwise keys move focus through the zones.
    fun onKeyDown(keyCode: Int): Boolean {
        if (isFullscreen) {
            when (tvPlaybackKeyAction(keyCode) ?: return false) {
                TvPlaybackKeyAction.TOGGLE_PLAY_PAUSE -> carryOut(PlayerKeyCommand.TOGGLE_PLAY_PAUSE)
                TvPlaybackKeyAction.PLAY -> player.play()
                TvPlaybackKeyAction.PAUSE -> player.pause()
                TvPlaybackKeyAction.SEEK_BACK -> seekBy(-SEEK_STEP_MS)
                TvPlaybackKeyAction.SEEK_FORWARD -> seekBy(SEEK_STEP_MS)
                TvPlaybackKeyAction.PREVIOUS_EPISODE -> carryOut(PlayerKeyCommand.PREVIOUS_EPISODE)
                TvPlaybackKeyAction.NEXT_EPISODE -> carryOut(PlayerKeyCommand.NEXT_EPISODE)
                TvPlaybackKeyAction.SHOW_CONTROLLER -> playerView.value?.showController()
            }
            return true
        }
        val transition = playerKeyTransition(focusState, keyCode, episodes.orEmpty().size) ?: return false
        focusState = transition.state
        carryOut(transition.command, transition.episodeIndex ?: currentIndex, transition.seekDeltaMs ?: 0L)
        return true
    }

    // Without touch, the focused item has the amber border of the home screen's cards.
    fun Modifier.focusBorder(focused: Boolean): Modifier =
        if (!isTablet && focused) border(3.dp, Color(0xFFFFB800), RoundedCornerShape(8.dp)) else this

    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }

    DisposableEffect(player) {
        onDispose {
            storePosition()
            player.release()
        }
    }
    DisposableEffect(activity) {
        BrightnessRestoreEffect(activity, activity?.window?.attributes?.screenBrightness)
    }
    DisposableEffect(isFullscreen) {
        if (isFullscreen) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onDispose {
            if (isFullscreen) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    LaunchedEffect(video) {
        val loaded = VideoRepository.getEpisodes(video)
        currentIndex = PlaybackMemory.loadLastEpisodeIndex(context, video, loaded.size)
        episodes = loaded
    }

    // Starts the current episode whenever the list arrives or another episode is chosen.
    LaunchedEffect(episodes, currentIndex) {
        val episode = episodes?.getOrNull(currentIndex) ?: return@LaunchedEffect
        storePosition()
        playingEpisode.value = null
        player.stop()
        loadFailed = false
        PlaybackMemory.saveLastEpisodeIndex(context, video, currentIndex)
        val stream = VideoRepository.getStreamUrl(episode.bvid.ifBlank { video.bvid }, episode.cid)
        if (stream == null) {
            loadFailed = true
            return@LaunchedEffect
        }
        fun source(url: String) = mediaSourceFactory.createMediaSource(MediaItem.fromUri(url))
        // A DASH stream merges its video and audio; a progressive one plays its segments in order.
        val sources = stream.audioUrl?.let { listOf(MergingMediaSource(source(stream.videoUrls.first()), source(it))) }
            ?: stream.videoUrls.map(::source)
        player.setMediaSources(sources, 0, PlaybackMemory.loadPositionMs(context, video, episode))
        playingEpisode.value = episode
        player.prepare()
        player.play()
    }

    BackHandler {
        when (if (isFullscreen) PlayerBackAction.EXIT_FULLSCREEN else PlayerBackAction.EXIT_PLAYER) {
            PlayerBackAction.EXIT_FULLSCREEN -> isFullscreen = false
            PlayerBackAction.EXIT_PLAYER -> onBack()
        }
    }

    // A gesture's message stays a moment after the drag, then goes.
    LaunchedEffect(gestureFeedback.value) {
        if (gestureFeedback.value != null) {
            delay(1500)
            gestureFeedback.value = null
        }
    }

    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val currentSeekTo = rememberUpdatedState<(Long) -> Unit> { player.seekTo(it) }
    val videoArea: @Composable (Modifier) -> Unit = { modifier ->
        Box(
            modifier = modifier
                .background(Color.Black)
                .focusBorder(focusState.zone == PlayerFocusZone.VIDEO)
                .then(
                    if (isTablet) Modifier.pointerInput(player) {
                        tabletGestureHandler(player, activity, context, audioManager, currentSeekTo, gestureFeedback)
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            AndroidView(
                factory = { (LayoutInflater.from(it).inflate(R.layout.player_view, null) as PlayerView).also { view -> playerView.value = view } },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player },
                onRelease = { it.player = null }
            )
            if (loadFailed) Text("视频加载失败", color = Color.White, fontSize = 18.sp)
            if (isTablet && gestureFeedback.value != null) {
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0x99000000)) {
                    TabletPlayerFeedbackText(gestureFeedback)
                }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { it.type == KeyEventType.KeyDown && onKeyDown(it.nativeKeyEvent.keyCode) }
            .focusable()
    ) {
        if (isFullscreen) {
            videoArea(Modifier.fillMaxSize())
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF0B2942))
            ) {
                videoArea(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Text(
                    text = video.title,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    listOf("上一集", "播放/暂停", "下一集", "全屏").forEachIndexed { index, label ->
                        Button(
                            onClick = { carryOut(PLAYER_ACTIONS[index]) },
                            modifier = Modifier.focusBorder(focusState.zone == PlayerFocusZone.ACTIONS && focusState.actionIndex == index)
                        ) { Text(label) }
                    }
                }
                val list = episodes
                when {
                    list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFF4A9EFF))
                    }
                    list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无可播放剧集", color = Color.White, fontSize = 20.sp)
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        itemsIndexed(list) { index, episode ->
                            val isCurrent = index == currentIndex
                            Surface(
                                onClick = { playEpisode(index) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusBorder(focusState.zone == PlayerFocusZone.EPISODES && focusState.episodeIndex == index),
                                shape = RoundedCornerShape(8.dp),
                                color = if (isCurrent) Color(0xFF2D91B8) else Color(0xFF1D5878)
                            ) {
                                Text(
                                    text = if (isCurrent) "▶ ${episode.title}" else episode.title,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    color = Color.White,
                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
