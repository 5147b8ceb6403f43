/*
 * Builds the home screen of a video browser: a row or block of category tabs above a grid of video
 * cards, with a loading spinner and an empty state with a refresh button. HomeScreen derives
 * categories from allVideos and keeps the selected one in saveable state. It passes that
 * category's list from VideoRepository.getVideosForCategory to VideoGrid. A background effect
 * visits the selected category's collections one at a time, fetches a stream for each collection's
 * first episode and records its quality in CollectionQualityMemory and knownQualities. The grid
 * only sees displayedQualities, which is copied from knownQualities while the grid lacks focus.
 */
package com.cytador.bilishell.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import com.cytador.bilishell.data.CollectionQualityMemory
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos
import kotlin.math.max

/**
 * Column count for the non-tablet layout; tablets use tabletGridColumns instead.
 */
const val VIDEO_GRID_COLUMNS = 4

/**
 * Keeps the current choice if it still exists, otherwise falls back to the first category: "A"
 * with ["B","C"] gives "B", and an empty list gives "".
 */
fun resolvedCategory(current: String, categories: List<String>): String =
    if (current in categories) current else categories.firstOrNull().orEmpty()

/**
 * All TV tabs share one row with equal weights, so text shrinks as the count grows: 6 tabs give
 * 16sp, 7 give 14, 9 give 12, 11 or more give 10.
 */
fun categoryFontSize(categoryCount: Int): Int = when {
    categoryCount <= 6 -> 16
    categoryCount <= 8 -> 14
    categoryCount <= 10 -> 12
    else -> 10
}

@Composable
fun HomeScreen(
    allVideos: List<VideoItem>,
    isLoading: Boolean,
    tablet: Boolean,
    onRefresh: () -> Unit,
    onVideoClick: (VideoItem) -> Unit
) {
    // Recomputed only when a different allVideos list is passed in.
    val categories = remember(allVideos) { VideoRepository.getCategories(allVideos) }
    // Starts empty, so nothing matches until the effect keyed on categories resolves it to a real
    // category.
    var selectedCategory by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current

    // ----- 逐个检测当前分类下合集的画质，不并发 -----
    var knownQualities by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Snapshot of knownQualities that the grid actually uses, held back while the user is moving
    // focus inside the grid.
    var displayedQualities by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Set by VideoGrid from hasFocus, so it is true while any card in the grid is focused.
    var gridHasFocus by remember { mutableStateOf(false) }
    // Restarts whenever the list or category changes, which cancels a probe loop still running for
    // the old category at its next suspension point.
    LaunchedEffect(allVideos, selectedCategory) {
        // Reloads stored qualities on every run, so collections probed in earlier runs are skipped
        // below.
        knownQualities = CollectionQualityMemory.load(context, allVideos)
        // 初始延迟 600ms 后再开始检测
        delay(600)
        // Each collection is probed in turn with a pause between them, never in parallel.
        val videos = allVideos.filter { it.category == selectedCategory }
        for (video in videos) {
            // 已有缓存，跳过 API 调用
            if (video.link in knownQualities) continue
            // Only the first episode is probed; a collection with no episodes saves nothing and is
            // tried again on the next run.
            val episode = VideoRepository.getEpisodes(video).firstOrNull()
            if (episode != null) {
                // Prefers the episode's own bvid and falls back to the collection's when the
                // episode's is blank.
                val detectBvid = episode.bvid.takeIf { it.isNotBlank() } ?: video.bvid
                val stream = VideoRepository.getStreamUrl(detectBvid, episode.cid)
                // A null stream saves nothing, so that collection is retried on a later run.
                if (stream != null) {
                    CollectionQualityMemory.save(context, video, stream.quality)
                    // Assigns a new map rather than changing the old one, so Compose sees a new
                    // value and the sync effect below runs again.
                    knownQualities = knownQualities + (video.link to stream.quality)
                }
            }
            // 每个合集之间延迟 300ms
            delay(300)
        }
    }
    // 网格有焦点时不更新 displayedQualities，焦点离开网格后再同步
    LaunchedEffect(knownQualities, gridHasFocus) {
        // When focus leaves the grid, this reruns because gridHasFocus is a key and copies every
        // quality gathered meanwhile in one step.
        if (!gridHasFocus) displayedQualities = knownQualities
    }

    // Keeps the selection valid when the category list changes, for example after a refresh drops
    // the selected category or on first composition.
    LaunchedEffect(categories) {
        selectedCategory = resolvedCategory(selectedCategory, categories)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF164B6B),
                        Color(0xFF0B2942),
                        Color(0xFF071D32)
                    )
                )
            )
    ) {
        // The spinner shows only when there is nothing to display, so a reload that already has
        // videos keeps showing them.
        when {
            isLoading && allVideos.isEmpty() -> LoadingState()
            allVideos.isEmpty() -> EmptyState(onRefresh = onRefresh)
            else -> {
                CategoryTabs(
                    categories = categories,
                    selected = selectedCategory,
                    tablet = tablet,
                    onSelect = { selectedCategory = it }
                )
                // Uses displayedQualities, not knownQualities, so this list changes only when the
                // grid lacks focus.
                val videos = VideoRepository.getVideosForCategory(allVideos, selectedCategory, displayedQualities)
                VideoGrid(
                    videos = videos,
                    tablet = tablet,
                    onVideoClick = onVideoClick,
                    onGridFocusChanged = { gridHasFocus = it }
                )
            }
        }
    }
}

@Composable
private fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFF4A9EFF))
    }
}

@Composable
private fun EmptyState(onRefresh: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("暂无可播放视频", color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRefresh) { Text("刷新") }
        }
    }
}

@Composable
private fun CategoryTabs(
    categories: List<String>,
    selected: String,
    tablet: Boolean,
    onSelect: (String) -> Unit
) {
    // The tablet layout wraps tabs into several rows and has no focus handling; the return at the
    // end of this branch skips the TV layout.
    if (tablet) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth.value is the available width in dp as a Float.
            val itemsPerRow = tabletCategoryItemsPerRow(maxWidth.value, categories.size)
            val tabHeight = if (maxWidth >= 760.dp) 52.dp else 48.dp
            val tabFontSize = if (maxWidth >= 760.dp) 14.sp else 13.sp
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // tabletCategoryItemsPerRow returns 0 for no categories, and chunked needs a size
                // of at least 1.
                categories.chunked(max(itemsPerRow, 1)).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every tab in a row has weight 1f, so a shorter last row spreads fewer,
                        // wider tabs across the full width.
                        row.forEach { category ->
                            Surface(
                                onClick = { onSelect(category) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(tabHeight),
                                shape = RoundedCornerShape(8.dp),
                                color = if (category == selected) Color(0xFF2D91B8) else Color(0xFF1D5878)
                            ) {
                                Text(
                                    text = category,
                                    color = Color.White,
                                    fontSize = tabFontSize,
                                    fontWeight = if (category == selected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        }
        return
    }

    // TV 版：首个分类自动获取焦点，焦点移到分类上即切换到该分类
    val firstRequester = remember { FocusRequester() }
    // Waits one frame so the first tab's focusRequester is attached; runCatching drops the error
    // requestFocus would throw if it still isn't attached.
    LaunchedEffect(categories) {
        if (categories.isNotEmpty()) {
            // 等待一帧后再请求焦点
            withFrameNanos { }
            runCatching { firstRequester.requestFocus() }
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .focusGroup()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        categories.forEachIndexed { index, category ->
            val isSelected = category == selected
            // Keyed by category, so the focus highlight resets when a different category lands at
            // this position.
            var isFocused by remember(category) { mutableStateOf(false) }
            Surface(
                onClick = { onSelect(category) },
                modifier = Modifier
                    .weight(1f)
                    .then(if (index == 0) Modifier.focusRequester(firstRequester) else Modifier)
                    .onFocusChanged {
                        isFocused = it.isFocused
                        // Moving focus onto a tab selects it, so browsing with the D-pad switches
                        // the grid's content without a click.
                        if (it.isFocused) onSelect(category)
                    }
                    .focusable(),
                shape = RoundedCornerShape(8.dp),
                color = if (isSelected) Color(0xFF2D91B8) else Color(0xFF1D5878),
                border = if (isFocused) BorderStroke(3.dp, Color(0xFFFFB800)) else null
            ) {
                Text(
                    text = category,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 12.dp),
                    color = Color.White,
                    fontSize = categoryFontSize(categories.size).sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun VideoGrid(
    videos: List<VideoItem>,
    tablet: Boolean,
    onVideoClick: (VideoItem) -> Unit,
    onGridFocusChanged: (Boolean) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The TV layout always has a fixed four columns; the tablet layout picks two to four from
        // the available width.
        val columns = if (tablet) tabletGridColumns(maxWidth.value) else VIDEO_GRID_COLUMNS

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onFocusChanged { onGridFocusChanged(it.hasFocus) }
                .focusGroup(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val rows = videos.chunked(columns)
            // Each row's key joins its cards' links, so a row keeps its identity as long as it
            // holds the same videos in the same order.
            items(rows, key = { row -> row.joinToString("|") { it.link } }) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    row.forEach { video ->
                        VideoCard(
                            video = video,
                            onClick = { onVideoClick(video) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // 末行不足时用空白占位，保持卡片宽度一致
                    repeat(columns - row.size) {
                        // With 4 columns and a last row of 2 cards, two spacers fill the gap so
                        // the cards stay the same width as those above.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Width breakpoints in dp: below 600 gives 2 columns, 600 to 999 gives 3, and 1000 or more gives
 * 4.
 */
fun tabletGridColumns(widthDp: Float): Int = when {
    widthDp < 600f -> 2
    widthDp < 1000f -> 3
    else -> 4
}

/**
 * Example: 400dp wide with 9 categories allows (400-32+8)/60 = 6 per row, which needs 2 rows, so 9
 * is split as 5 and 4 instead of 6 and 3.
 */
fun tabletCategoryItemsPerRow(widthDp: Float, categoryCount: Int): Int {
    if (categoryCount == 0) return 0

    // Matches the 16dp horizontal padding on each side and the 8dp spacing used by the tab layout.
    val paddingDp = 32f
    val itemMinWidthDp = 60f
    val itemGapDp = 8f

    // 每行至少 1 格，且不超过分类总数
    val maxItems = ((widthDp - paddingDp + itemGapDp) / itemMinWidthDp).toInt()
        .coerceIn(1, categoryCount)
    // Ceiling division: the fewest rows that fit all categories at maxItems per row.
    val rows = (categoryCount + maxItems - 1) / maxItems

    // 均匀分配
    return (categoryCount + rows - 1) / rows
}

@Composable
private fun VideoCard(
    video: VideoItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Per-card focus flag that draws the amber border around the focused card.
    var isFocused by remember { mutableStateOf(false) }

    Card(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .then(
                if (isFocused) Modifier.border(
                    width = 3.dp,
                    color = Color(0xFFFFB800),
                    shape = RoundedCornerShape(8.dp)
                ) else Modifier
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A4E6D))
    ) {
        Column {
            // With an empty cover URL no image loads and only the box's background color shows.
            val coverUrl = VideoRepository.coverUrl(video.cover)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                    .background(Color(0xFF236887)),
                contentAlignment = Alignment.Center
            ) {
                if (coverUrl.isNotEmpty()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = video.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xCC0B2942)
                ) {
                    // Badge overlaid at the top-left corner of the cover image.
                    VideoCardBadge(video)
                }
            }

            Text(
                text = video.title,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Short white label on a card's cover: 番剧 for a season: link, 视频 for a bvid: link.
 */
@Composable
private fun VideoCardBadge(video: VideoItem) {
    Text(
        text = if (video.isBangumi) "番剧" else "视频",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp
    )
}
