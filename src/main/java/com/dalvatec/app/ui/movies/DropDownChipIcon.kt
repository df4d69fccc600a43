/*
 * Holds a reusable composable lambda with a RowScope receiver that draws a 20.dp filled drop-down
 * arrow, meant to follow a chip's label inside its row.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon

/**
 * Стрелка выпадающего списка внутри чип-кнопки.
 */
internal val dropDownChipIcon: @Composable RowScope.() -> Unit =
    @Composable {
        // A null contentDescription means accessibility services do not announce the arrow, and
        // the 2.dp start padding keeps it off the preceding row content.
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(20.dp),
        )
    }
