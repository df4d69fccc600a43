/*
 * A composable ColumnScope lambda that emits nothing, for empty slots.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val emptyBottomContent: @Composable ColumnScope.() -> Unit = {}
