/*
 * Loads a bundled video catalog, orders its categories and entries, and fetches episode lists and
 * playable stream URLs from the Bilibili web API. The two suspend entry points run on the IO
 * dispatcher, and they log failures and return an empty list or null instead of throwing.
 * getEpisodes picks the season or view endpoint. getStreamUrl first resolves a progressive stream,
 * then asks for a DASH stream whose quality must beat it, keeping the progressive one if DASH
 * gives nothing. Every media URL returned has first passed a two-byte ranged probe, and DASH video
 * tracks are narrowed to those the device's decoders accept.
 */
package com.cytador.bilishell.data

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoRepository {

    private const val TAG = "VideoRepository"

    /**
     * Sent as User-Agent on every API request and media probe, together with REFERER below.
     */
    internal const val UA =
        "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 Chrome/124 Safari/537.36"
    internal const val REFERER = "https://www.bilibili.com/"
    private const val PREFERRED_QUALITY = 64
    /**
     * parseCatalog accepts an array of exactly 500 entries and rejects 501.
     */
    private const val MAX_CATALOG_ITEMS = 500
    private val gson = Gson()
    // The API's base address; the system property api.base points it elsewhere, such as a stand-in.
    private val apiBase: String
        get() = System.getProperty("api.base", "https://api.bilibili.com")
    /**
     * getCategories lists these categories first, in this order. Any other category gets
     * Int.MAX_VALUE, and because sortedWith is stable, those keep their first-appearance order
     * after the known ones.
     */
    internal val CATEGORY_ORDER = listOf("语文", "阅读", "数学", "英语", "奥数", "名著", "纪录片", "安全", "动画片")
    /**
     * Ascending order by quality id, then height, width and bandwidth. Two id-80 tracks of equal
     * size therefore rank by bandwidth, and the 3000 one beats the 2000 one. maxWithOrNull takes
     * the top, and selectReachableVideoTrack reverses it to try the best first.
     */
    private val VIDEO_TRACK_ORDER: Comparator<DashTrack> = compareBy<DashTrack> {
        it.id
    }.thenBy {
        it.height
    }.thenBy {
        it.width
    }.thenBy {
        it.bandwidth
    }

    // ── Categories & video list ──────────────────────────────────────────
    fun getCategories(videos: List<VideoItem>): List<String> =
        videos.map { it.category }.distinct().sortedWith(compareBy { category ->
            CATEGORY_ORDER.indexOf(category).takeIf { it >= 0 } ?: Int.MAX_VALUE
        })

    /**
     * Sorts by the known quality of each link, lowest first, then by title with the category
     * prefix removed.
     */
    fun getVideosForCategory(
        videos: List<VideoItem>,
        category: String,
        knownQualities: Map<String, Int> = emptyMap(),
    ): List<VideoItem> = videos.filter { it.category == category }.sortedWith(
        compareBy<VideoItem> {
            // Int.MIN_VALUE puts videos with no recorded quality ahead of every rated one.
            knownQualities[it.link] ?: Int.MIN_VALUE
        }.thenBy {
            // Plain string comparison, so a remaining "10" sorts before "2".
            it.title.removePrefix(category)
        }
    )

    fun coverUrl(cover: String): String {
        if (cover.isBlank()) return ""
        val uri = runCatching { URI(cover) }.getOrNull()
        val host = uri?.host.orEmpty()
        if (uri?.scheme !in listOf("http", "https") || !host.endsWith(".hdslb.com", ignoreCase = true)) {
            return ""
        }
        // The multi-argument URI constructor quotes illegal characters, and toASCIIString
        // percent-encodes non-ASCII ones.
        return URI("https", null, host, -1, uri?.path, uri?.query, null).toASCIIString()
    }

    /**
     * Null, zero and negative ids are rejected. This drops DASH tracks with id 0 and progressive
     * responses with no usable quality.
     */
    internal fun isAnonymousQualityAllowed(quality: Int?): Boolean = quality != null && quality > 0

    @Throws(IOException::class)
    internal fun loadBundledVideos(context: Context): List<VideoItem> {
        // getIdentifier returns 0 when no raw resource named "videos" exists. That case throws
        // IllegalStateException rather than the declared IOException.
        val id = context.resources.getIdentifier("videos", "raw", context.packageName)
        if (id == 0) throw IllegalStateException("缺少内置视频目录")
        val json = context.resources.openRawResource(id).reader().buffered().use { it.readText() }
        return parseCatalog(json)
    }

    /**
     * Checks the whole array before returning, so one bad entry rejects the entire catalog. Errors
     * give the 1-based entry number, and malformed JSON fails inside Gson's parser before any
     * checks run.
     */
    internal fun parseCatalog(json: String): List<VideoItem> {
        val root = JsonParser.parseString(json)
        if (!root.isJsonArray) throw IllegalArgumentException("视频目录必须是数组")
        val array = root.asJsonArray
        if (array.size() > MAX_CATALOG_ITEMS) throw IllegalArgumentException("视频目录条目过多")
        return array.mapIndexed { index, element ->
            if (!element.isJsonObject) throw IllegalArgumentException("第 ${index + 1} 条不是对象")
            val item = element.asJsonObject
            // The field must be a JSON string, so numbers, nulls and missing keys throw. The value
            // is trimmed, so a whitespace-only string passes as "".
            fun required(name: String): String {
                val value = item[name]
                if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
                    throw IllegalArgumentException("第 ${index + 1} 条缺少 $name")
                }
                return value.asString.trim()
            }
            // cover is optional: anything other than a JSON string becomes "".
            val video = VideoItem(
                category = required("category"),
                link = required("link"),
                title = required("title"),
                cover = item["cover"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim().orEmpty(),
            )
            // Whether a link is usable is decided by VideoItem.isSupported, not here.
            if (!video.isSupported) throw IllegalArgumentException("第 ${index + 1} 条链接格式无效")
            video
        }
    }

    // ── Network calls (run on the IO dispatcher) ─────────────────────────
    suspend fun getEpisodes(video: VideoItem): List<Episode> = withContext(Dispatchers.IO) {
        // Network, HTTP-status and JSON errors all end as an empty list, which callers cannot tell
        // apart from a video with no episodes.
        runCatching {
            if (video.isBangumi) {
                getBangumiEpisodes(video.seasonId)
            } else {
                getUgcEpisodes(video.bvid)
            }
        }.onFailure { Log.e(TAG, "Episode load failed", it) }
            .getOrDefault(emptyList())
    }

    /**
     * The progressive stream is resolved first so its quality can act as the floor for DASH
     * tracks. Returns null when neither gives a stream or anything outside the two inner lookups
     * fails.
     */
    suspend fun getStreamUrl(bvid: String, cid: Long): StreamInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // A failure here only logs a warning, so DASH is still tried with a floor of 0.
            val progressive = runCatching {
                getProgressiveStream(bvid, cid)
            }.onFailure {
                Log.w(TAG, "Progressive stream unavailable", it)
            }.getOrNull()

            // Example: progressive quality 64 means DASH tracks must have an id above 64. If none
            // do, or the DASH call fails, the 64 stream is returned.
            resolveHighestQualityStream(progressive) { minimumQuality ->
                runCatching {
                    getDashStream(bvid, cid, minimumQuality)
                }.onFailure {
                    Log.w(TAG, "Higher-quality DASH unavailable; using MP4 if available", it)
                }.getOrNull()
            }
        }.onFailure { Log.e(TAG, "Stream load failed", it) }
            .getOrNull()
    }

    /**
     * With no progressive stream the floor is 0, so any positive DASH track qualifies. The result
     * is null only when both sources give nothing.
     */
    internal fun resolveHighestQualityStream(
        progressive: StreamInfo?,
        loadHigherQualityDash: (minimumQuality: Int) -> StreamInfo?,
    ): StreamInfo? = loadHigherQualityDash(progressive?.quality ?: 0) ?: progressive

    @Throws(IOException::class)
    private fun getDashStream(bvid: String, cid: Long, minimumQuality: Int): StreamInfo? {
        val q = "bvid=$bvid&cid=$cid&qn=127&fnver=0&fnval=1168&fourk=1"
        val resp = gson.fromJson(httpGet("$apiBase/x/player/playurl?$q"), PlayUrlResponse::class.java)
        // A non-zero API code throws. getStreamUrl's inner runCatching logs it and keeps the
        // progressive stream.
        if (resp.code != 0) throw IllegalStateException("视频流接口 ${resp.code}: ${resp.message ?: ""}")
        val dash = resp.data?.dash ?: throw IllegalStateException("视频流缺少 DASH 数据")
        // Tracks with a quality id of zero or below are dropped before any decoder check.
        val tracks = dash.video.filter { isAnonymousQualityAllowed(it.id) }
        // Decoder filtering happens first, with fallbacks in selectPlaybackVideoTracks. Only then
        // are tracks at or below the progressive quality removed.
        val playableVideos = selectPlaybackVideoTracks(tracks, deviceCompatibleVideoTracks(tracks))
            .filter { it.id > minimumQuality }
        // Returns null rather than throwing, so an already-better progressive stream is kept
        // without a warning.
        if (playableVideos.isEmpty()) return null
        // Picks the highest-bandwidth audio track. Audio is probed before video, so an unreachable
        // audio CDN fails the stream even when video is fine.
        val audio = dash.audio.maxByOrNull { it.bandwidth } ?: throw IllegalStateException("没有可播放的音频轨")
        val audioUrl = firstReachableMediaUrl(mediaUrlCandidates(audio.baseUrl, audio.backupUrls))
            ?: throw IllegalStateException("音频CDN地址均不可访问")
        // Walks tracks best first and stops at the first one that has a reachable URL.
        val (v, videoUrl) = selectReachableVideoTrack(playableVideos, ::firstReachableMediaUrl)
            ?: throw IllegalStateException("视频CDN地址均不可访问")
        return StreamInfo(
            videoUrls = listOf(videoUrl),
            audioUrl = audioUrl,
            width = v.width,
            height = v.height,
            codec = v.codecs,
            quality = v.id,
        )
    }

    @Throws(IOException::class)
    private fun getProgressiveStream(bvid: String, cid: Long): StreamInfo? {
        val q = "bvid=$bvid&cid=$cid&qn=127&fnver=0&fnval=1&platform=html5&high_quality=1"
        val resp = gson.fromJson(
            httpGet("$apiBase/x/player/playurl?$q"),
            PlayUrlResponse::class.java,
        )
        // API-level failures give null, but HTTP and connection errors thrown by httpGet propagate
        // to the caller.
        if (resp.code != 0) return null
        val data = resp.data ?: return null
        val quality = data.quality ?: return null
        if (!isAnonymousQualityAllowed(quality)) {
            Log.w(TAG, "Invalid progressive stream quality=${data.quality}")
            return null
        }
        val durls = data.durl ?: emptyList()
        if (durls.isEmpty()) return null
        // The return inside map leaves the whole function. If any single segment has no reachable
        // URL, there is no progressive stream at all.
        val urls = durls.map { segment ->
            firstReachableMediaUrl(mediaUrlCandidates(segment.url, segment.backupUrls)) ?: return null
        }
        // Size is estimated from quality thresholds, assuming 16:9. Quality 80 gives 1080 and a
        // width of 1080*16/9 = 1920. Quality 64 gives 720×1280, and 16 gives 360×640.
        val height = when {
            quality >= 127 -> 4320
            quality >= 120 -> 2160
            quality >= 80 -> 1080
            quality >= 64 -> 720
            quality >= 32 -> 480
            else -> 360
        }
        return StreamInfo(
            videoUrls = urls,
            width = height * 16 / 9,
            height = height,
            codec = data.format.orEmpty().ifBlank { "mp4" },
            quality = quality,
        )
    }

    /**
     * Base URL first, then backups, with blanks dropped and duplicates removed, keeping the first.
     * ("a", ["b","a",""]) gives ["a","b"]. A blank base with null backups gives an empty list,
     * which firstReachableMediaUrl turns into null.
     */
    internal fun mediaUrlCandidates(baseUrl: String, backupUrls: List<String>?): List<String> =
        listOf(baseUrl).plus(backupUrls.orEmpty()).filter { it.isNotBlank() }.distinct()

    /**
     * Probes run one after another. The connect and read timeouts add up to 13 seconds per URL, so
     * a list of dead mirrors can block for a long time.
     */
    private fun firstReachableMediaUrl(urls: List<String>): String? =
        urls.firstOrNull { url -> isMediaUrlReachable(url) }

    // Probes the first two bytes of the media URL; only 200 and 206 count as reachable.
    private fun isMediaUrlReachable(url: String): Boolean =
        runCatching {
            // A malformed or non-HTTP URL throws inside runCatching and counts as unreachable.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 8_000
                // HttpURLConnection does not follow a redirect that switches between http and
                // https. That 3xx code then counts as unreachable.
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", UA)
                connection.setRequestProperty("Referer", REFERER)
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Connection", "close")
                // A server that honours the range answers 206; one that ignores it answers 200
                // with the full body, which is never read before disconnect.
                connection.setRequestProperty("Range", "bytes=0-1")
                connection.responseCode == 200 || connection.responseCode == 206
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)

    @Throws(IOException::class)
    private fun getUgcEpisodes(bvid: String): List<Episode> {
        // Pages become 1-based episodes with epid 0. A blank part name becomes "P1", "P2" and so
        // on, and a non-zero API code gives an empty list.
        val resp = gson.fromJson(httpGet("$apiBase/x/web-interface/view?bvid=$bvid"), ViewResponse::class.java)
        if (resp.code != 0) return emptyList()
        return (resp.data?.pages ?: emptyList()).mapIndexed { i, p ->
            Episode(index = i + 1, title = p.part.orEmpty().ifBlank { "P${i + 1}" }, cid = p.cid, bvid = bvid, epid = 0)
        }
    }

    @Throws(IOException::class)
    private fun getBangumiEpisodes(seasonId: String): List<Episode> {
        // Indexes follow the original season position, so skipping the second of three episodes
        // yields indexes 1 and 3.
        val resp = gson.fromJson(httpGet("$apiBase/pgc/view/web/season?season_id=$seasonId"), SeasonResponse::class.java)
        if (resp.code != 0) return emptyList()
        return (resp.result?.episodes ?: emptyList()).mapIndexedNotNull { i, e ->
            if (e.bvid.isNullOrBlank() || e.cid <= 0L) return@mapIndexedNotNull null
            Episode(
                index = i + 1,
                title = e.showTitle?.ifBlank { null } ?: e.longTitle?.ifBlank { null } ?: "第${i + 1}集",
                cid = e.cid, bvid = e.bvid, epid = e.id,
            )
        }
    }

    @Throws(IOException::class)
    private fun httpGet(urlString: String): String {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("User-Agent", UA)
            conn.setRequestProperty("Referer", REFERER)
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("Connection", "close")
            conn.connect()
            if (conn.responseCode != 200) throw IllegalStateException("B站接口 HTTP ${conn.responseCode}")
            return conn.inputStream.reader().buffered().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Keeps a track when some non-encoder decoder lists its MIME type and accepts a format of its
     * size. Unknown codecs are dropped. Null means the codec list could not be read, while an
     * empty list means nothing fits; selectPlaybackVideoTracks falls back in both cases.
     */
    private fun deviceCompatibleVideoTracks(tracks: List<DashTrack>): List<DashTrack>? {
        return runCatching {
                val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
                tracks.filter { track ->
                    val mimeType = codecMimeType(track.codecs) ?: return@filter false
                    val format = MediaFormat.createVideoFormat(mimeType, track.width, track.height)
                    decoders.any { decoder ->
                        decoder.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } &&
                            runCatching {
                                decoder.getCapabilitiesForType(mimeType).isFormatSupported(format)
                            }.getOrDefault(false)
                    }
                }
            }.onFailure {
                Log.w(TAG, "Unable to inspect decoder capabilities; using server tracks", it)
            }.getOrNull()
    }

    /**
     * Example: with no compatible tracks and input [hev1, avc1], only the avc1 track is returned.
     * With no AVC track, the whole list is returned.
     */
    internal fun selectPlaybackVideoTracks(
        qualityTracks: List<DashTrack>,
        compatibleTracks: List<DashTrack>?,
    ): List<DashTrack> {
        if (!compatibleTracks.isNullOrEmpty()) return compatibleTracks
        val avcTracks = qualityTracks.filter { codecMimeType(it.codecs) == MediaFormat.MIMETYPE_VIDEO_AVC }
        return avcTracks.ifEmpty { qualityTracks }
    }

    /**
     * Null for an empty list. Otherwise the highest-ranked track under VIDEO_TRACK_ORDER.
     */
    internal fun selectBestVideoTrack(tracks: List<DashTrack>): DashTrack? = tracks.maxWithOrNull(VIDEO_TRACK_ORDER)

    /**
     * The comparator swaps its arguments to sort best first. probe receives each track's candidate
     * URLs, and the first non-null URL fixes the chosen track.
     */
    internal fun selectReachableVideoTrack(
        tracks: List<DashTrack>,
        probe: (List<String>) -> String?,
    ): Pair<DashTrack, String>? = tracks.sortedWith { first, second ->
        VIDEO_TRACK_ORDER.compare(second, first)
    }.firstNotNullOfOrNull { track ->
        probe(mediaUrlCandidates(track.baseUrl, track.backupUrls))?.let { track to it }
    }

    /**
     * Tracks with an unrecognised codec are always kept, and an empty set disables filtering. If
     * nothing passes, all tracks are ranked instead.
     */
    internal fun selectBestVideoTrack(tracks: List<DashTrack>, supportedMimeTypes: Set<String>): DashTrack? {
        val compatibleTracks = tracks.filter { track ->
            val mimeType = codecMimeType(track.codecs)
            supportedMimeTypes.isEmpty() || mimeType == null || mimeType in supportedMimeTypes
        }
        return selectBestVideoTrack(compatibleTracks.ifEmpty { tracks })
    }

    /**
     * Matches by case-insensitive prefix. "hev1" and "hvc1" both map to HEVC, and anything else,
     * including "", gives null.
     */
    private fun codecMimeType(codecs: String): String? = when {
        codecs.startsWith("avc1", ignoreCase = true) -> MediaFormat.MIMETYPE_VIDEO_AVC
        codecs.startsWith("hev1", ignoreCase = true) || codecs.startsWith("hvc1", ignoreCase = true) ->
            MediaFormat.MIMETYPE_VIDEO_HEVC
        codecs.startsWith("av01", ignoreCase = true) -> MediaFormat.MIMETYPE_VIDEO_AV1
        codecs.startsWith("vp9", ignoreCase = true) || codecs.startsWith("vp09", ignoreCase = true) ->
            MediaFormat.MIMETYPE_VIDEO_VP9
        else -> null
    }

    // ── Raw Bilibili API response shapes ─────────────────────────────────
    private data class PlayUrlResponse(val code: Int, val message: String?, val data: PlayUrlData?)
    /**
     * The DASH request reads dash. The progressive request reads durl, format and quality.
     */
    private data class PlayUrlData(val dash: DashData?, val durl: List<ProgressiveSegment>?, val format: String?, val quality: Int?)
    /**
     * Accepts the backup list under either camelCase or snake_case JSON keys.
     */
    private data class ProgressiveSegment(
        val url: String = "",
        @SerializedName(value = "backupUrl", alternate = ["backup_url"]) val backupUrls: List<String>?,
    )
    private data class DashData(val video: List<DashTrack>, val audio: List<DashTrack>)
    /**
     * Shared by DASH video and audio entries. Every field has a default, so missing JSON keys read
     * as 0, "" or null.
     */
    data class DashTrack(
        val id: Int = 0,
        @SerializedName(value = "baseUrl", alternate = ["base_url"]) val baseUrl: String = "",
        val codecs: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val bandwidth: Int = 0,
        @SerializedName(value = "backupUrl", alternate = ["backup_url"]) val backupUrls: List<String>? = null,
    )
    private data class ViewResponse(val code: Int, val message: String?, val data: ViewData?)
    private data class ViewData(val pages: List<ViewPage>?)
    private data class ViewPage(val cid: Long, val part: String?)
    private data class SeasonResponse(val code: Int, val message: String?, val result: SeasonResult?)
    private data class SeasonResult(val episodes: List<SeasonEpisode>?)
    /**
     * The two title fields come from snake_case JSON names.
     */
    private data class SeasonEpisode(val id: Long, val cid: Long, val bvid: String?, @SerializedName("long_title") val longTitle: String?, @SerializedName("show_title") val showTitle: String?)

    // ── View models ──────────────────────────────────────────────────────
    data class Episode(val index: Int, val title: String, val cid: Long, val bvid: String = "", val epid: Long = 0)
    /**
     * For DASH, videoUrls holds one URL and audioUrl is set. For progressive streams, it holds one
     * URL per segment and audioUrl stays null.
     */
    data class StreamInfo(val videoUrls: List<String>, val audioUrl: String? = null, val width: Int, val height: Int, val codec: String, val quality: Int)
}
