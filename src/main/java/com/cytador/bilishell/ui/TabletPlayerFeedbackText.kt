/*
 * Shows the gesture feedback message as white padded text. A null value shows as an empty string,
 * so whoever sets the shared state decides what appears.
 */
package com.cytador.bilishell.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun TabletPlayerFeedbackText(
    gestureFeedback: MutableState<String?>
) {
    Text(
        gestureFeedback.value.orEmpty(),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = Color.White
    )
}
