package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Animates [state] so that column [index] starts at the row's start; [stepPx] is one column. */
internal suspend fun scrollToColumn(state: LazyListState, index: Int, stepPx: Float) {
    val now = state.firstVisibleItemIndex * stepPx + state.firstVisibleItemScrollOffset
    state.animateScrollBy(index * stepPx - now)
}
