/*
 * Stores a positive quality per video link in shared preferences with the time it was saved; load
 * returns a link-to-quality map holding only entries saved within the last day.
 */
package com.cytador.bilishell.data

import android.content.Context

object CollectionQualityMemory {
    private const val PREFS_NAME = "bilishell_collection_quality"
    /**
     * One day in milliseconds: 86,400,000.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    fun load(context: Context, videos: List<VideoItem>): Map<String, Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        return videos.mapNotNull { video ->
            val quality = prefs.getInt(qualityKey(video), 0)
            val checkedAt = prefs.getLong(checkKey(video), 0L)
            // Entries that were never saved read as 0, so those videos are left out of the map.
            if (quality > 0 && isFresh(checkedAt, now)) {
                video.link to quality
            } else {
                null
            }
        }.toMap()
    }

    fun save(context: Context, video: VideoItem, quality: Int) {
        if (quality <= 0) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(qualityKey(video), quality)
            .putLong(checkKey(video), System.currentTimeMillis())
            .apply()
    }

    /**
     * A timestamp later than now counts as stale, and so does one exactly 86,400,000 ms old.
     */
    internal fun isFresh(checkedAt: Long, now: Long): Boolean =
        checkedAt > 0L && now >= checkedAt && now - checkedAt < MAX_AGE_MS

    private fun qualityKey(video: VideoItem) = "quality::${video.link}"
    private fun checkKey(video: VideoItem) = "checked_at::${video.link}"
}
