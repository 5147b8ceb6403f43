/*
 * Checks the pure functions that turn a remote key into the player's next focus state and command,
 * or into a TV playback action. Each test sends a key code with a PlayerFocusState and compares
 * the whole PlayerKeyTransition, so both the state and the command must match. A null result means
 * the key is not handled here.
 */
package com.cytador.bilishell

import android.view.KeyEvent
import com.cytador.bilishell.ui.PlayerFocusState
import com.cytador.bilishell.ui.PlayerFocusZone
import com.cytador.bilishell.ui.PlayerKeyCommand
import com.cytador.bilishell.ui.PlayerKeyTransition
import com.cytador.bilishell.ui.TvPlaybackKeyAction
import com.cytador.bilishell.ui.playerKeyTransition
import com.cytador.bilishell.ui.tvPlaybackKeyAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The remote's focus rules; ApiJobsTest drives the player with keys. */
class PlayerKeysTest {
    /**
     * episodeCount defaults to 3, so the last episode index is 2, as the EPISODES case below uses.
     */
    private fun transition(state: PlayerFocusState, keyCode: Int, episodeCount: Int = 3) =
        playerKeyTransition(state, keyCode, episodeCount)

    @Test
    fun zonesStayPutAtTheirEnds() {
        val video = PlayerFocusState(zone = PlayerFocusZone.VIDEO)
        // UP in the VIDEO zone leaves the state unchanged and gives no command.
        assertEquals(PlayerKeyTransition(video), transition(video, KeyEvent.KEYCODE_DPAD_UP))
        // RIGHT does not move past actionIndex 3, so 3 is the last action, and LEFT stops at 0.
        val lastAction = PlayerFocusState(actionIndex = 3)
        assertEquals(PlayerKeyTransition(lastAction), transition(lastAction, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(0, transition(PlayerFocusState(actionIndex = 0), KeyEvent.KEYCODE_DPAD_LEFT)!!.state.actionIndex)
        val lastEpisode = PlayerFocusState(zone = PlayerFocusZone.EPISODES, episodeIndex = 2)
        assertEquals(PlayerKeyTransition(lastEpisode), transition(lastEpisode, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(PlayerKeyTransition(lastEpisode), transition(lastEpisode, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(
            PlayerKeyTransition(lastEpisode, PlayerKeyCommand.PLAY_EPISODE, episodeIndex = 2),
            transition(lastEpisode, KeyEvent.KEYCODE_ENTER),
        )
        // LEFT in VIDEO does not move focus: it keeps the state and asks for a 10-second seek back
        // as -10_000 ms.
        assertEquals(
            PlayerKeyTransition(video, PlayerKeyCommand.SEEK_BACK, seekDeltaMs = -10_000L),
            transition(video, KeyEvent.KEYCODE_DPAD_LEFT),
        )
        assertEquals(PlayerKeyCommand.ENTER_FULLSCREEN, transition(lastAction, KeyEvent.KEYCODE_DPAD_CENTER)!!.command)
    }

    @Test
    fun withoutEpisodesFocusStopsAtActions() {
        val actions = PlayerFocusState()
        // With no episodes, DOWN from the default actions state is a no-op; with the default count
        // of 3, it enters EPISODES.
        assertEquals(PlayerKeyTransition(actions), transition(actions, KeyEvent.KEYCODE_DPAD_DOWN, episodeCount = 0))
        assertEquals(PlayerFocusZone.EPISODES, transition(actions, KeyEvent.KEYCODE_DPAD_DOWN)!!.state.zone)
    }

    @Test
    fun keysNotTaken() {
        // BACK and MEDIA_PLAY_PAUSE give null here, while tvPlaybackKeyAction still maps MENU and
        // MEDIA_REWIND.
        assertNull(transition(PlayerFocusState(), KeyEvent.KEYCODE_BACK))
        assertNull(transition(PlayerFocusState(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertNull(tvPlaybackKeyAction(KeyEvent.KEYCODE_BACK))
        assertEquals(TvPlaybackKeyAction.SHOW_CONTROLLER, tvPlaybackKeyAction(KeyEvent.KEYCODE_MENU))
        assertEquals(TvPlaybackKeyAction.SEEK_BACK, tvPlaybackKeyAction(KeyEvent.KEYCODE_MEDIA_REWIND))
    }
}
