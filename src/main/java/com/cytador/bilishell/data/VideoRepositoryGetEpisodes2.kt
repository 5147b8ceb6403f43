package com.cytador.bilishell.data

import android.util.Log

/**
 * Bangumi items load by season id and others by bvid; any failure is logged and gives an empty
 * list.
 */
internal suspend fun VideoItem.getEpisodes(): List<VideoRepository.Episode> =
    runCatching {
        if (isBangumi) {
            VideoRepository.getBangumiEpisodes(seasonId)
        } else {
            VideoRepository.getUgcEpisodes(bvid)
        }
    }.onFailure { Log.e("VideoRepository", "Episode load failed", it) }
        .getOrDefault(emptyList())
