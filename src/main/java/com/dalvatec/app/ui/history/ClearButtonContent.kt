package com.dalvatec.app.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.ui.theme.ink

// Label shown inside the history screen's clear button.
internal val clearButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = ink.content, fontSize = 14.sp, softWrap = false, maxLines = 1)
}
