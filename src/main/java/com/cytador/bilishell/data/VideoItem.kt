/*
 * Holds one catalogue entry whose link is either bvid: followed by an id or season: followed by
 * digits; the getters below split that link.
 */
package com.cytador.bilishell.data

data class VideoItem(
    val category: String,
    val link: String,
    val title: String,
    val cover: String = "",
) {
    val isSupported: Boolean
        get() = category.isNotBlank() &&
            title.isNotBlank() &&
            (BVID_LINK.matches(link) || SEASON_LINK.matches(link))

    val bvid: String
        get() = if (link.startsWith("bvid:")) {
            link.removePrefix("bvid:")
        } else {
            link
        }

    val isBangumi: Boolean
        get() = link.startsWith("season:")

    val seasonId: String
        get() = if (link.startsWith("season:")) {
            link.removePrefix("season:")
        } else {
            ""
        }

    private companion object {
        val BVID_LINK = Regex("^bvid:BV[0-9A-Za-z]+$")
        val SEASON_LINK = Regex("^season:[0-9]+$")
    }
}
