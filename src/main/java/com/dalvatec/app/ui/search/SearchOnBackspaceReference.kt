/*
 * Wraps SearchScreen$onBackspace as a no-argument callable bound to the query state, so a caller
 * can fire it without holding that state itself.
 */
package com.dalvatec.app.ui.search

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class SearchOnBackspaceReference(
    @JvmField val queryState: MutableState<String>,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "onBackspace", "SearchScreen${'$'}onBackspace(Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    /**
     * Passes the stored query state through on each call.
     */
    override fun invoke(): Unit = `SearchScreen$onBackspace`(queryState)
}
