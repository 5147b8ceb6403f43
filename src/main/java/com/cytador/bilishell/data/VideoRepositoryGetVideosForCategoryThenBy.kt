/*
 * Breaks ties left by previous: when category contains the fixed text, the one fixed link sorts
 * ahead of every other video.
 */
package com.cytador.bilishell.data

class VideoRepositoryGetVideosForCategoryThenBy(
    private val previous: Comparator<VideoItem?>,
    private val category: String,
) : Comparator<VideoItem?> {
    override fun compare(a: VideoItem?, b: VideoItem?): Int {
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(a!!, b!!, { if (category.contains("英语") && it.link == "bvid:BV11uur6SEqg") 0 else 1 })
    }
}
