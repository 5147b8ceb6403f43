/*
 * Checks VideoRepository's static helpers: catalog JSON parsing and its error messages, category
 * and per-category video order, cover address cleanup, stream upgrade, and DASH video track
 * choice. Track choice runs in stages: filter by a second list, build candidate addresses per
 * track, rank tracks, then take the first track whose address a callback accepts.
 */
package com.cytador.bilishell

import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository
import com.cytador.bilishell.data.VideoRepository.DashTrack
import com.cytador.bilishell.data.VideoRepository.StreamInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRepositoryTest {
    /**
     * Returns the message of the IllegalArgumentException that parseCatalog must throw;
     * assertThrows fails the test if nothing, or another type, is thrown.
     */
    private fun catalogError(json: String): String? =
        assertThrows(IllegalArgumentException::class.java) { VideoRepository.parseCatalog(json) }.message

    @Test
    fun catalogErrors() {
        assertEquals("视频目录必须是数组", catalogError("{}"))
        val entry = """{"category":"数学","link":"bvid:BV1x","title":"t"}"""
        // 501 otherwise valid entries are rejected on count alone.
        assertEquals("视频目录条目过多", catalogError((1..501).joinToString(",", "[", "]") { entry }))
        // The entry number in messages is 1-based: the bad second element 3 is reported as "第 2
        // 条".
        assertEquals("第 2 条不是对象", catalogError("[$entry, 3]"))
        // A title that is present but not a string counts as missing.
        assertEquals("第 1 条缺少 title", catalogError("""[{"category":"数学","link":"bvid:BV1x","title":5}]"""))
        assertEquals("第 1 条链接格式无效", catalogError("""[{"category":"数学","link":"season:abc","title":"t"}]"""))
        // season:12 is accepted while season:abc is rejected; the category is trimmed, and a
        // non-string cover becomes "".
        val parsed = VideoRepository.parseCatalog("""[{"category":" 数学 ","link":"season:12","title":"t","cover":7}]""")
        assertEquals(listOf(VideoItem("数学", "season:12", "t", "")), parsed)
    }

    @Test
    fun categoryAndVideoOrder() {
        val videos = listOf(
            VideoItem("其他", "bvid:BV1a", "其他 a"),
            VideoItem("数学", "bvid:BV1b", "数学 乙"),
            VideoItem("语文", "bvid:BV1c", "语文 c"),
            VideoItem("数学", "bvid:BV1d", "数学 甲"),
            VideoItem("数学", "bvid:BV1e", "数学 丙"),
        )
        // Categories follow a fixed order (语文, 数学, 其他), not their order in the input list.
        assertEquals(listOf("语文", "数学", "其他"), VideoRepository.getCategories(videos))
        // Unknown qualities first, then ascending quality; ties by title without the category.
        val ordered = VideoRepository.getVideosForCategory(videos, "数学", mapOf("bvid:BV1b" to 80, "bvid:BV1e" to 32))
        // BV1d has no quality and comes first; then BV1e (32) comes before BV1b (80).
        assertEquals(listOf("bvid:BV1d", "bvid:BV1e", "bvid:BV1b"), ordered.map { it.link })
        assertEquals(listOf("数学 丙", "数学 乙", "数学 甲"), VideoRepository.getVideosForCategory(videos, "数学").map { it.title })
    }

    @Test
    fun coverUrls() {
        // Blank input, a host other than i0.hdslb.com, and a non-http scheme all give ""; an http
        // address on that host becomes https and keeps its path and query.
        assertEquals("", VideoRepository.coverUrl(" "))
        assertEquals("", VideoRepository.coverUrl("https://example.com/a.jpg"))
        assertEquals("", VideoRepository.coverUrl("ftp://i0.hdslb.com/a.jpg"))
        assertEquals("https://i0.hdslb.com/bfs/a.jpg?x=1", VideoRepository.coverUrl("http://i0.hdslb.com/bfs/a.jpg?x=1"))
    }

    @Test
    fun streamAndTrackChoice() {
        val progressive = StreamInfo(listOf("p"), width = 1280, height = 720, codec = "mp4", quality = 64)
        val dash = progressive.copy(audioUrl = "a", quality = 80)
        // floor captures what resolveHighestQualityStream passes to the fetch callback: the
        // current quality (64), or 0 when there is no stream.
        var floor = -1
        assertEquals(dash, VideoRepository.resolveHighestQualityStream(progressive) { floor = it; dash })
        assertEquals(64, floor)
        // When the callback returns null, the progressive stream is kept.
        assertEquals(progressive, VideoRepository.resolveHighestQualityStream(progressive) { null })
        VideoRepository.resolveHighestQualityStream(null) { floor = it; null }
        assertEquals(0, floor)

        val avc = DashTrack(id = 64, codecs = "avc1.64001F", baseUrl = "avc")
        val hevc = DashTrack(id = 80, codecs = "hev1.1.6", baseUrl = "hevc", backupUrls = listOf("", "hevc", "hevc-b"))
        val av1 = DashTrack(id = 80, codecs = "av01.0", baseUrl = "av1", height = 1080)
        // A non-empty second list selects those tracks, an empty one leaves only avc here, and
        // null keeps every track.
        assertEquals(listOf(hevc), VideoRepository.selectPlaybackVideoTracks(listOf(avc, hevc), listOf(hevc)))
        assertEquals(listOf(avc), VideoRepository.selectPlaybackVideoTracks(listOf(avc, hevc), emptyList()))
        assertEquals(listOf(hevc), VideoRepository.selectPlaybackVideoTracks(listOf(hevc), null))

        // Blank backups and duplicates of the base are dropped: base hevc with backups "", hevc,
        // hevc-b gives hevc, hevc-b.
        assertEquals(listOf("hevc", "hevc-b"), VideoRepository.mediaUrlCandidates(hevc.baseUrl, hevc.backupUrls))
        // Best first by id, then height; the first track with a reachable address wins.
        assertEquals(av1, VideoRepository.selectBestVideoTrack(listOf(avc, hevc, av1)))
        // The ranking is av1 (80, height 1080), then hevc (80), then avc (64). The callback
        // rejects av1 and hevc's first address, but accepts hevc-b.
        assertEquals(hevc to "hevc-b", VideoRepository.selectReachableVideoTrack(listOf(avc, av1, hevc)) { urls ->
            urls.firstOrNull { it == "hevc-b" || it == "avc" }
        })
        assertNull(VideoRepository.selectReachableVideoTrack(listOf(avc)) { null })
        // With only video/avc supported, avc is chosen; with only vp9, no track matches and the
        // best of all tracks (hevc) is returned.
        assertEquals(avc, VideoRepository.selectBestVideoTrack(listOf(avc, hevc), setOf("video/avc")))
        assertEquals(hevc, VideoRepository.selectBestVideoTrack(listOf(avc, hevc), setOf("video/vp9")))
    }
}
