package com.dalvatec.app.ui.search

// Keyboard input or results list
internal enum class SearchMode { INPUT, RESULTS }
