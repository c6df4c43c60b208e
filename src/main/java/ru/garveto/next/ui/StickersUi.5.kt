package ru.garveto.next.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══ БЛОК: текстовые поля панели стикеров (PanelField) ═══
// Однострочное поле ввода: скругление 12, рамка 1 hairline, высота 38,
// приглушённый placeholder, пока значение пустое.
@Composable
private fun PanelField(
    value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier,
) {
    // The placeholder copies this style and changes only the colour, so both texts keep the same
    // 14sp size and line up.
    val style = TextStyle(color = UiTokens.fieldText, fontSize = 14.sp)
    // Padding comes after the border, so it insets only the content and the border stays on the
    // outer edge.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, UiTokens.hairline, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn first, so the field sits on top of it in the same Box; it
        // vanishes as soon as the value has one character.
        if (value.isEmpty()) Text(placeholder, maxLines = 1, style = style.copy(color = Palette.muted))
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = style, singleLine = true,
            cursorBrush = SolidColor(Palette.text),
        )
    }
}

// ═══ БЛОК: SectionHead ═══
// Заголовок набора + необязательная кнопка-крестик удаления (только если передан onClear).
@Composable
private fun SectionHead(title: String, onClear: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 takes all remaining width, so the clear button is pushed to the right edge, and
        // a long title is cut to one line rather than growing the 40dp row.
        Text(title, modifier = Modifier.weight(1f), color = Palette.muted, fontSize = 13.sp, maxLines = 1)
        // With a null onClear no button is drawn at all, so the title gets the full row.
        if (onClear != null) {
            // Кнопка 24dp с рамкой 1dp hairlineStrong и крестиком; подпись для доступности.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(6.dp))
                    .clickable(onClick = onClear)
                    .semantics { contentDescription = "Убрать набор «$title»" },
                contentAlignment = Alignment.Center,
            ) {
                Text("×", color = Palette.text, fontSize = 14.sp)
            }
        }
    }
}
