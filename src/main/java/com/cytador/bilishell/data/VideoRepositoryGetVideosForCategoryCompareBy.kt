/*
 * Sorts videos whose known quality is 1 to 63 after the rest, since false orders before true; a
 * quality of 80, or no known quality, sorts first.
 */
package com.cytador.bilishell.data

class VideoRepositoryGetVideosForCategoryCompareBy(
    private val knownQualities: Map<String, Int>,
) : Comparator<VideoItem?> {
    override fun compare(a: VideoItem?, b: VideoItem?): Int {
        fun rank(video: VideoItem): Boolean {
            val quality = knownQualities[video.link]
            return quality != null && quality in 1..63
        }
        return compareValuesBy(a!!, b!!, { rank(it) })
    }
}
