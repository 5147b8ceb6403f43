/*
 * Commands a key transition can carry, with NONE as PlayerKeyTransition's default.
 */
package com.cytador.bilishell.ui

enum class PlayerKeyCommand {
    NONE,
    TOGGLE_PLAY_PAUSE,
    SEEK_BACK,
    SEEK_FORWARD,
    PLAY_EPISODE,
    PREVIOUS_EPISODE,
    NEXT_EPISODE,
    ENTER_FULLSCREEN,
}
