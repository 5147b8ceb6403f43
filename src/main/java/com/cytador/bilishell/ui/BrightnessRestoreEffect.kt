/*
 * Puts a window's saved screen brightness back when a Compose disposable effect is disposed. It
 * does nothing if either the activity or the saved value is null.
 */
package com.cytador.bilishell.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessRestoreEffect(
    private val activity: Activity?,
    private val originalBrightness: Float?
) : DisposableEffectResult {
    override fun dispose() {
        if (activity != null && originalBrightness != null) {
            val attrs = activity.window.attributes
            attrs.screenBrightness = originalBrightness
            // Writing the attributes back to the window is what applies the restored brightness.
            activity.window.attributes = attrs
        }
    }
}
