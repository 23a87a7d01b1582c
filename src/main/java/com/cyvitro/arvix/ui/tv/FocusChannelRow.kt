package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** On focus: remember the column, report the row and scroll to that column. */
internal class FocusChannelRow(
    private val nav: RowNav,
    private val index: Int,
    private val onFocusRow: () -> Unit,
    private val scope: CoroutineScope,
    private val state: LazyListState,
    private val stepPx: Float,
) : () -> Unit {
    override fun invoke() {
        // Set before onFocusRow, so the callback already sees this index.
        nav.focused = index
        onFocusRow()
        // Launched, not awaited: invoke returns before the scroll finishes.
        scope.launch { scrollToColumn(state, index, stepPx) }
    }
}
