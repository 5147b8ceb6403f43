/*
 * Names the two results a back key press can resolve to.
 */
package com.cytador.bilishell.ui

/** 返回键只退一层：横屏回竖屏，否则退出播放器。 */
enum class PlayerBackAction {
    EXIT_FULLSCREEN,
    EXIT_PLAYER,
}
