package com.cytador.bilishell.data

import android.util.Log

/**
 * Returns null if anything outside the two inner lookups fails.
 */
internal suspend fun getStreamUrl(bvid: String, cid: Long): VideoRepository.StreamInfo? =
    runCatching {
        // A failed progressive lookup is logged and becomes null, so DASH is still tried.
        val progressive = runCatching {
            VideoRepository.getProgressiveStream(bvid, cid)
        }.onFailure {
            Log.w("VideoRepository", "Progressive stream unavailable", it)
        }.getOrNull()

        // A failed DASH lookup becomes null instead of aborting the whole stream lookup.
        VideoRepository.resolveHighestQualityStream(progressive) { minimumQuality ->
            runCatching {
                VideoRepository.getDashStream(bvid, cid, minimumQuality)
            }.onFailure {
                Log.w("VideoRepository", "Higher-quality DASH unavailable; using MP4 if available", it)
            }.getOrNull()
        }
    }.onFailure { Log.e("VideoRepository", "Stream load failed", it) }
        .getOrNull()
