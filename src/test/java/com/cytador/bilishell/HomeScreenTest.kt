package com.cytador.bilishell

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.ui.HomeScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h640dp-land-mdpi")
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsBundledCatalogByCategoryAndSwitchesTabs() {
        waitForText("语文 古诗词诵读")
        val tabs = listOf("语文", "数学", "英语", "纪录片")
        val lefts = tabs.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(lefts.sorted(), lefts)
        rule.onNode(hasText("语文 古诗词诵读") and hasText("视频")).assertExists()
        rule.onNode(hasText("语文 成语故事") and hasText("番剧")).assertExists()
        rule.onNodeWithText("数学 趣味数学").assertDoesNotExist()

        rule.onNodeWithText("数学").performClick()
        rule.onNodeWithText("数学 趣味数学").assertExists()
        rule.onNodeWithText("语文 古诗词诵读").assertDoesNotExist()
    }

    @Test
    fun cardOpensPlayerAndBackReturnsHome() {
        waitForText("语文 成语故事")
        rule.onNodeWithText("语文 成语故事").performClick()
        // No API is reachable here, so the collection has no episodes to play.
        waitForText("暂无可播放剧集")
        rule.onNodeWithText("语文 成语故事").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("语文 古诗词诵读")
        rule.onNodeWithText("暂无可播放剧集").assertDoesNotExist()
    }

    @Test
    fun emptyCatalogOffersRefresh() {
        val catalog = listOf(VideoItem("数学", "bvid:BV1Bb411d7Xq", "数学 趣味数学"))
        var videos by mutableStateOf(emptyList<VideoItem>())
        rule.runOnUiThread {
            rule.activity.setContent {
                HomeScreen(allVideos = videos, isLoading = false, tablet = true, onRefresh = { videos = catalog }, onVideoClick = {})
            }
        }
        rule.onNodeWithText("暂无可播放视频").assertExists()
        rule.onNodeWithText("刷新").performClick()
        rule.onNodeWithText("数学 趣味数学").assertExists()
        rule.onNodeWithText("暂无可播放视频").assertDoesNotExist()
    }
}
