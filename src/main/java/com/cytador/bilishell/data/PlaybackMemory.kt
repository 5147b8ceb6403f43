/*
 * Keeps resume state in private shared preferences: the last watched episode index per collection,
 * keyed by video link, and the playback position per episode, keyed by link, episode bvid and cid.
 */
package com.cytador.bilishell.data

import android.content.Context
import android.content.SharedPreferences

object PlaybackMemory {
    private const val PREFS_NAME = "bilishell_playback_memory"
    private const val LAST_EPISODE_PREFIX = "last_episode::"
    private const val POSITION_PREFIX = "position::"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun collectionKey(video: VideoItem): String = video.link

    /**
     * A blank episode bvid falls back to the video's bvid, which is the whole link for season
     * links, so link season:12 with cid 7 gives season:12|season:12|7.
     */
    private fun episodeKey(video: VideoItem, episode: VideoRepository.Episode): String =
        "${video.link}|${episode.bvid.ifBlank { video.bvid }}|${episode.cid}"

    fun loadLastEpisodeIndex(
        context: Context,
        video: VideoItem,
        episodeCount: Int,
    ): Int {
        // The stored index is clamped to the current episode list, so a stored 5 with 3 episodes
        // yields 2.
        if (episodeCount <= 0) return 0
        return preferences(context)
            .getInt("$LAST_EPISODE_PREFIX${collectionKey(video)}", 0)
            .coerceIn(0, episodeCount - 1)
    }

    fun saveLastEpisodeIndex(
        context: Context,
        video: VideoItem,
        episodeIndex: Int,
    ) {
        // Negative indices are ignored, as negative positions are in savePositionMs.
        if (episodeIndex < 0) return
        preferences(context).edit()
            .putInt("$LAST_EPISODE_PREFIX${collectionKey(video)}", episodeIndex)
            .apply()
    }

    fun loadPositionMs(
        context: Context,
        video: VideoItem,
        episode: VideoRepository.Episode,
    ): Long = preferences(context)
        .getLong("$POSITION_PREFIX${episodeKey(video, episode)}", 0L)
        .coerceAtLeast(0L)

    fun savePositionMs(
        context: Context,
        video: VideoItem,
        episode: VideoRepository.Episode,
        positionMs: Long,
    ) {
        if (positionMs < 0L) return
        preferences(context).edit()
            .putLong("$POSITION_PREFIX${episodeKey(video, episode)}", positionMs)
            .apply()
    }
}
