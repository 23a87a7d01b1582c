package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.lazy.LazyListState

import com.cyvitro.arvix.net.Channel

/** Scrolls to the column after the last channel (index list.size). */
internal suspend fun scrollToLastColumn(
    state: LazyListState,
    list: List<Channel>,
    stepPx: Float,
) = scrollToColumn(state, list.size, stepPx)
