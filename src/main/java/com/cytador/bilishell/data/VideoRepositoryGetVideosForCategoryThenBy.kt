package com.cytador.bilishell.data

class VideoRepositoryGetVideosForCategoryThenBy<T>(
    private val thisThenBy: Comparator<VideoItem?>,
    private val categoryInlined: String,
) : Comparator<VideoItem?> {
    override fun compare(a: VideoItem?, b: VideoItem?): Int {
        // Ties put this one fixed link first, but only when the category contains the given text.
        return thisThenBy.compare(a, b).takeIf { it != 0 }  ?: kotlin.comparisons.compareValuesBy(a!!, b!!, { if (categoryInlined.contains("英语") && it.link == "bvid:BV11uur6SEqg") 0 else 1 })
    }
}
