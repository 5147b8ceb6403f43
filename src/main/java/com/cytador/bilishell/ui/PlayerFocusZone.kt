/*
 * Lists the three screen areas that remote focus can occupy during playback.
 */
package com.cytador.bilishell.ui

enum class PlayerFocusZone { VIDEO, EPISODES, ACTIONS }
