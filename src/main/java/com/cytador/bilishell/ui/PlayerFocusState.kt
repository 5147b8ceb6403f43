package com.cytador.bilishell.ui

/** 播放遥控状态：当前焦点区域及其中的选中位置。 */
data class PlayerFocusState(
    val zone: PlayerFocusZone = PlayerFocusZone.ACTIONS,
    val episodeIndex: Int = 0,
    val actionIndex: Int = 1,
)
