package com.dalvatec.app.ui.search

/**
 * The mode state is held as nullable, so null can occur besides these two values.
 */
internal enum class SearchMode { INPUT, RESULTS }
