/*
 * Draws the collection at the given index as a cover 220 dp wide that opens that collection when
 * tapped. The tap handler is a CollectionOpenCallback kept by remember with onOpen and the
 * collection as keys, so recompositions reuse the same object until either of them changes. An
 * index outside items throws before anything is drawn.
 */
package com.syreno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syreno.app.data.Collection

private class CollectionItemContent(
    private val items: List<Collection>,
    private val onOpen: (Collection) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val collection = items[i]
        CollectionCover(
            c = collection,
            modifier = Modifier
                .width(220.dp)
                .clickable(onClick = remember(onOpen, collection) { CollectionOpenCallback(onOpen, collection) }),
            true,
            1.45f,
        )
    }
}
