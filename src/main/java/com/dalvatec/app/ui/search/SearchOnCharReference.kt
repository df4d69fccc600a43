/*
 * Wraps SearchScreen$onChar as a one-argument callable bound to the query and error states, so an
 * input handler only needs to supply the typed text.
 */
package com.dalvatec.app.ui.search

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

@Suppress("NAME_SHADOWING")
private class SearchOnCharReference(
    @JvmField val queryState: MutableState<String>,
    @JvmField val errorState: MutableState<String?>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "onChar", "SearchScreen${'$'}onChar(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(text: String) {
        val error = errorState
        val query = queryState
        // The states go first and the text last, matching the signature string; swapping query and
        // error would still compile, since both are MutableState.
        `SearchScreen$onChar`(query, error, text)
    }
}
