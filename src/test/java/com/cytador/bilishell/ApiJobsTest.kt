package com.cytador.bilishell

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.cytador.bilishell.data.CollectionQualityMemory
import com.cytador.bilishell.data.PlaybackMemory
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository
import com.cytador.bilishell.data.VideoRepository.Episode
import com.cytador.bilishell.stubs.ApiStandIn
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs that need the video API, through MainActivity with the API stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
class ApiJobsTest {
    // Started before the rule launches MainActivity.
    private val api = ApiStandIn()

    // Effects resume on the test's main thread, as they do on the app's, not on the IO thread.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val context get() = rule.activity
    private val poems = VideoItem("语文", "bvid:BV1Aa411c7Yw", "语文 古诗词诵读")

    @After
    fun stop() = api.close()

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun findPlayerView(view: View): PlayerView? =
        view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findPlayerView)

    private fun <T> onPlayer(action: (Player) -> T): T {
        var result: T? = null
        rule.runOnUiThread { result = action(findPlayerView(context.window.decorView)!!.player!!) }
        return result!!
    }

    /** Requests of the player itself, not the two-byte reachability probes. */
    private fun playerRequested(name: String) = api.mediaRequests.any {
        it.name == name && it.referer == VideoRepository.REFERER && it.range != "bytes=0-1"
    }

    @Test
    fun qualityProbeStoresQualitiesAndOrdersGrid() {
        waitForText("语文 古诗词诵读")
        val videos = VideoRepository.loadBundledVideos(context)
        // 汉字王国 is probed first; its stream can't be had, so it stores nothing.
        rule.waitUntil(20_000) { CollectionQualityMemory.load(context, videos).size == 2 }
        val qualities = CollectionQualityMemory.load(context, videos)
        assertEquals(mapOf("bvid:BV1Aa411c7Yw" to 80, "season:1001" to 64), qualities)
        val expected = VideoRepository.getVideosForCategory(videos, "语文", qualities).map { it.title }
        assertEquals(listOf("语文 汉字王国", "语文 成语故事", "语文 古诗词诵读"), expected)
        rule.waitUntil(5_000) {
            expected.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left } == expected
        }
    }

    @Test
    fun playerResumesStoredEpisodeAndSwitches() {
        val spring = Episode(index = 2, title = "春晓", cid = 102, bvid = "BV1Aa411c7Yw")
        PlaybackMemory.saveLastEpisodeIndex(context, poems, 1)
        PlaybackMemory.savePositionMs(context, poems, spring, 4_000L)
        waitForText(poems.title)
        rule.onNodeWithText(poems.title).performClick()
        waitForText("▶ 春晓")
        rule.onNodeWithText("静夜思").assertExists()
        rule.onNodeWithText("登鹳雀楼").assertExists()
        // A progressive stream: its first segment, with the Referer.
        rule.waitUntil(10_000) { playerRequested("102-64-1.flv") }
        assertTrue(onPlayer { it.currentPosition } >= 4_000L)

        onPlayer { it.seekTo(9_000L) }
        rule.onNodeWithText("静夜思").performClick()
        waitForText("▶ 静夜思")
        // DASH: the reachable video backup and the audio, merged.
        rule.waitUntil(10_000) { playerRequested("101-80-avc-b.m4s") && playerRequested("101-a192.m4s") }
        assertEquals(0, PlaybackMemory.loadLastEpisodeIndex(context, poems, 3))
        assertTrue(PlaybackMemory.loadPositionMs(context, poems, spring) in 9_000L..12_000L)
    }

    @Test
    fun seasonListsEpisodesWithBvid() {
        waitForText("语文 成语故事")
        rule.onNodeWithText("语文 成语故事").performClick()
        waitForText("第1话 守株待兔")
        rule.onNodeWithText("拔苗助长").assertExists()
        rule.onNodeWithText("预告").assertDoesNotExist()
    }

    @Test
    fun horizontalDragSeeksPlayingVideo() {
        waitForText("数学")
        rule.onNodeWithText("数学").performClick()
        rule.onNodeWithText("数学 趣味数学").performClick()
        waitForText("播放/暂停")
        rule.waitUntil(10_000) { onPlayer { it.duration } > 0L }
        val duration = onPlayer { it.duration }
        val start = onPlayer { it.currentPosition }
        rule.onRoot().performTouchInput {
            down(Offset(300f, 200f))
            repeat(8) { moveBy(Offset(32f, 0f)) }
        }
        waitForText("定位 00:")
        rule.onRoot().performTouchInput { up() }
        rule.waitForIdle()
        // 256 px of 800, less the touch slop: about a quarter of the duration.
        val moved = onPlayer { it.currentPosition } - start
        assertTrue("moved $moved of $duration", moved in duration * 256 / 800 - 1_000..duration * 256 / 800 + 500)
    }

    private fun press(vararg keyCodes: Int) = keyCodes.forEach { keyCode ->
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        rule.waitForIdle()
    }

    @Test
    fun keysDriveThePlayer() {
        waitForText(poems.title)
        rule.onNodeWithText(poems.title).performClick()
        waitForText("▶ 静夜思")
        // From 播放/暂停, RIGHT focuses 下一集.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitForText("▶ 春晓")
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        waitForText("▶ 登鹳雀楼")
        // 全屏, then the media keys.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("播放/暂停").fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) { onPlayer { it.isPlaying } }
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(onPlayer { it.playWhenReady })
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("▶ 春晓")
    }
}
