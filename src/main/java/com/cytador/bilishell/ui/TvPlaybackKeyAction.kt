package com.cytador.bilishell.ui

/** Playback actions triggered by remote keys. */
enum class TvPlaybackKeyAction {
    /**
     * TOGGLE_PLAY_PAUSE flips the current state; PLAY and PAUSE set it explicitly.
     */
    TOGGLE_PLAY_PAUSE,
    PLAY,
    PAUSE,
    SEEK_BACK,
    SEEK_FORWARD,
    PREVIOUS_EPISODE,
    NEXT_EPISODE,
    SHOW_CONTROLLER,
}
