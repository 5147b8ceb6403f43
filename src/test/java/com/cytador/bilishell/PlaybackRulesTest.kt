package com.cytador.bilishell

import androidx.test.core.app.ApplicationProvider
import com.cytador.bilishell.data.CollectionQualityMemory
import com.cytador.bilishell.data.PlaybackMemory
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository.Episode
import com.cytador.bilishell.ui.formatPlaybackTime
import com.cytador.bilishell.ui.tabletSwipeSeekTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val video = VideoItem("数学", "bvid:BV1Bb411d7Xq", "数学 趣味数学")

    @Test
    fun storedQualityFreshness() {
        val day = 24L * 60 * 60 * 1000
        assertTrue(CollectionQualityMemory.isFresh(1000L, 1000L + day - 1))
        assertFalse(CollectionQualityMemory.isFresh(1000L, 1000L + day))
        assertFalse(CollectionQualityMemory.isFresh(2000L, 1000L))
        assertFalse(CollectionQualityMemory.isFresh(0L, 1000L))
        val other = video.copy(link = "season:1")
        CollectionQualityMemory.save(context, video, 80)
        CollectionQualityMemory.save(context, other, 0)
        assertEquals(mapOf(video.link to 80), CollectionQualityMemory.load(context, listOf(video, other)))
    }

    @Test
    fun playbackMemoryClamps() {
        assertEquals(0, PlaybackMemory.loadLastEpisodeIndex(context, video, 0))
        PlaybackMemory.saveLastEpisodeIndex(context, video, 7)
        assertEquals(4, PlaybackMemory.loadLastEpisodeIndex(context, video, 5))
        PlaybackMemory.saveLastEpisodeIndex(context, video, -1)
        assertEquals(7, PlaybackMemory.loadLastEpisodeIndex(context, video, 9))

        // An episode without a bvid shares the collection's, and the cid keeps episodes apart.
        val episode = Episode(index = 1, title = "P1", cid = 11, bvid = "")
        PlaybackMemory.savePositionMs(context, video, episode, 5000L)
        PlaybackMemory.savePositionMs(context, video, episode, -1L)
        assertEquals(5000L, PlaybackMemory.loadPositionMs(context, video, episode.copy(bvid = video.bvid)))
        assertEquals(0L, PlaybackMemory.loadPositionMs(context, video, episode.copy(cid = 12)))
    }

    @Test
    fun seekTargetAndTime() {
        assertNull(tabletSwipeSeekTarget(1000L, 50f, 100, -9223372036854775807L))
        assertNull(tabletSwipeSeekTarget(1000L, 50f, 0, 60_000L))
        assertEquals(31_000L, tabletSwipeSeekTarget(1000L, 50f, 100, 60_000L))
        assertEquals(0L, tabletSwipeSeekTarget(1000L, -50f, 100, 60_000L))
        assertEquals(60_000L, tabletSwipeSeekTarget(50_000L, 50f, 100, 60_000L))
        assertEquals("01:05", formatPlaybackTime(65_000L))
        assertEquals("1:02:03", formatPlaybackTime(3_723_000L))
    }
}
