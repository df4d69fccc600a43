/*
 * Wraps SearchScreen$submit as a no-argument callable that carries every piece of search state
 * with it: the coroutine scope, the query, the paging counters, the loading and failure flags, the
 * running job, the results list and the screen mode. A button or key handler can then start a
 * search by calling invoke with no arguments. Each call hands the same state objects to submit, so
 * whatever submit writes into them is what the screen reads afterwards.
 */
package com.dalvatec.app.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.model.MovieCard
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds fourteen fields: one coroutine scope and thirteen state holders.
 */
private class SearchSubmitReference(
    @JvmField val scope: CoroutineScope,
    @JvmField val queryState: MutableState<String>,
    @JvmField val searchPageState: MutableIntState,
    @JvmField val loadingMoreState: MutableState<Boolean>,
    @JvmField val moreFailedState: MutableState<Boolean>,
    @JvmField val searchJobState: MutableState<Job?>,
    @JvmField val loadingState: MutableState<Boolean>,
    @JvmField val errorState: MutableState<String?>,
    @JvmField val failureState: MutableState<Throwable?>,
    @JvmField val searchedState: MutableState<Boolean>,
    @JvmField val resultsState: MutableState<List<MovieCard>?>,
    @JvmField val modeState: MutableState<SearchMode?>,
    @JvmField val searchTotalPagesState: MutableIntState,
    @JvmField val searchTotalState: MutableIntState,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "submit", "SearchScreen${'$'}submit(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableIntState;)V", 0), Function0<Unit> {
    /**
     * Arguments go in exactly the order of the signature string; most of them share the
     * MutableState type, so a reordering would compile and quietly swap states.
     */
    override fun invoke(): Unit = `SearchScreen$submit`(
        scope,
        queryState,
        searchPageState,
        loadingMoreState,
        moreFailedState,
        searchJobState,
        loadingState,
        errorState,
        failureState,
        searchedState,
        resultsState,
        modeState,
        searchTotalPagesState,
        searchTotalState,
    )
}
