package com.cytador.bilishell

import com.cytador.bilishell.data.VideoRepository
import com.cytador.bilishell.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stream lookups against the API stand-in, whose data marks some media addresses unreachable. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val api = ApiStandIn()

    @After
    fun stop() = api.close()

    private fun stream(cid: Long) = runBlocking { VideoRepository.getStreamUrl("BV1Aa411c7Yw", cid) }!!

    @Test
    fun unreachableBaseUrlsFallBackToBackups() {
        assertEquals(listOf(api.mediaUrl("101-80-avc-b.m4s")), stream(101).videoUrls)
        assertEquals(listOf(api.mediaUrl("102-64-1.flv"), api.mediaUrl("102-64-2b.flv")), stream(102).videoUrls)
    }

    @Test
    fun dashReplacesProgressiveOnlyWithHigherTrack() {
        val dash = stream(101)
        assertEquals(80, dash.quality)
        assertEquals(api.mediaUrl("101-a192.m4s"), dash.audioUrl)
        // 102's DASH tracks go no higher than its progressive quality 64.
        val progressive = stream(102)
        assertEquals(64, progressive.quality)
        assertNull(progressive.audioUrl)
    }

    @Test
    fun unreachableAudioFailsDashAndKeepsProgressive() {
        val stream = stream(103)
        assertEquals(listOf(api.mediaUrl("103-32.mp4")), stream.videoUrls)
        assertEquals(32, stream.quality)
        assertNull(stream.audioUrl)
    }
}
