/*
 * Pairs the next focus state with a command, while episodeIndex and seekDeltaMs default to null.
 */
package com.cytador.bilishell.ui

data class PlayerKeyTransition(
    val state: PlayerFocusState,
    val command: PlayerKeyCommand = PlayerKeyCommand.NONE,
    val episodeIndex: Int? = null,
    val seekDeltaMs: Long? = null,
)
