/*
 * Wraps SearchScreen$onSpace as a no-argument callable bound to the query state, so a key handler
 * can invoke it directly.
 */
package com.dalvatec.app.ui.search

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class SearchOnSpaceReference(
    @JvmField val queryState: MutableState<String>,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "onSpace", "SearchScreen${'$'}onSpace(Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    /**
     * Passes the stored query state through on each call.
     */
    override fun invoke(): Unit = `SearchScreen$onSpace`(queryState)
}
