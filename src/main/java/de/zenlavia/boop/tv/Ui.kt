package de.zenlavia.boop.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import de.zenlavia.boop.core.Ink

@Composable
fun Text(
    s: String,
    style: TextStyle = Type.body,
    modifier: Modifier = Modifier,
) {
    BasicText(text = s, modifier = modifier, style = style)
}

@Composable
fun Panel(
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    editing: Boolean = false,
    accent: Color = Ink.tealLight,
    pad: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    content: @Composable () -> Unit,
) {
    // Shared so fill and border corners match.
    val shape = RoundedCornerShape(14.dp)
    // When editing and unfocused, the border color equals the fill.
    val fill = if (editing) Ink.panelEdge else Ink.panel
    // Order matters: caller modifiers sit outside the fill, and padding comes last so content is
    // inset inside both fill and border. Focus widens the border from 1dp to 3dp without
    // resizing the panel.
    Box(
        modifier
            .background(fill, shape)
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) accent else Ink.panelEdge,
                shape = shape,
            )
            .padding(pad),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
