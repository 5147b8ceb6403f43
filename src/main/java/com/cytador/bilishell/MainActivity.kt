/*
 * Sets up the app's Compose UI with a dark Material color scheme, loads the bundled video list off
 * the main thread, and switches between a home list and a player screen. The video list, loading
 * flag and refresh counter are remembered state inside setContent, shared by both routes. Bumping
 * the counter from the home screen restarts the loading effect, which fills the list again. A
 * click passes the video's position in that list as the route argument, and the player route looks
 * the position up in the same list.
 */
package com.cytador.bilishell

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cytador.bilishell.data.VideoItem
import com.cytador.bilishell.data.VideoRepository
import com.cytador.bilishell.ui.HomeScreen
import com.cytador.bilishell.ui.PlayerScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same fixed value is passed to both screens as their tablet flag.
        val isTablet = true

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF63C7E8),
                    onPrimary = Color(0xFF06283A),
                    secondary = Color(0xFFFFC857),
                    background = Color(0xFF0B2942),
                    surface = Color(0xFF174A68),
                    onSurface = Color(0xFFF4FAFC),
                ),
            ) {
                val context = LocalContext.current
                // Plain remember keeps these values across recompositions but not across activity
                // recreation, so a configuration change loads the list again.
                var videos by remember { mutableStateOf<List<VideoItem>>(emptyList()) }
                var isLoading by remember { mutableStateOf(true) }
                var refreshTrigger by remember { mutableIntStateOf(0) }

                // Keyed on refreshTrigger, the effect runs on first composition and again on each
                // increment, cancelling any load still running.
                LaunchedEffect(refreshTrigger) {
                    isLoading = true
                    // Any Throwable from loading becomes an empty list, so a failed load looks the
                    // same as having no videos.
                    videos = withContext(Dispatchers.IO) {
                        try {
                            VideoRepository.loadBundledVideos(context)
                        } catch (e: Throwable) {
                            emptyList()
                        }
                    }
                    isLoading = false
                }

                val navController = rememberNavController()

                NavHost(
                    navController = navController,
                    startDestination = "home",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0B2942)),
                ) {
                    composable("home") {
                        // indexOf uses equality and returns the first match; a video missing from
                        // the current list gives -1, which the player route then cannot find.
                        HomeScreen(
                            allVideos = videos,
                            isLoading = isLoading,
                            tablet = isTablet,
                            onRefresh = { refreshTrigger++ },
                            onVideoClick = { video ->
                                val index = videos.indexOf(video)
                                navController.navigate("player/$index")
                            },
                        )
                    }
                    // A missing or non-numeric videoIndex argument falls back to 0.
                    composable("player/{videoIndex}") { backStackEntry ->
                        val index = backStackEntry.arguments
                            ?.getString("videoIndex")
                            ?.toIntOrNull() ?: 0
                        // getOrNull gives null for an out-of-range index, for example index 5 with
                        // 3 videos or any index while the list is empty, and the route then draws
                        // nothing.
                        val video = videos.getOrNull(index)
                        if (video != null) {
                            // Back pops the player entry and returns to the home route.
                            PlayerScreen(
                                video = video,
                                isTablet = isTablet,
                                onBack = { navController.popBackStack() },
                            )
                        }
                    }
                }
            }
        }
    }
}
