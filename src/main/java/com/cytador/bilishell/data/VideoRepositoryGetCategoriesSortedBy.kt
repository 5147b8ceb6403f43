/*
 * Orders category names by the first CATEGORY_ORDER entry each name contains; names that match no
 * entry sort last and tie with each other.
 */
package com.cytador.bilishell.data

class VideoRepositoryGetCategoriesSortedBy : Comparator<String?> {
    override fun compare(a: String?, b: String?): Int {
        val ordA = VideoRepository.CATEGORY_ORDER.indexOfFirst { a!!.contains(it) }.let { if (it >= 0) it else Int.MAX_VALUE }
        val ordB = VideoRepository.CATEGORY_ORDER.indexOfFirst { b!!.contains(it) }.let { if (it >= 0) it else Int.MAX_VALUE }
        return compareValues(ordA, ordB)
    }
}
