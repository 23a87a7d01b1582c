package com.cyvitro.arvix.ui.tv

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates

@Stable
class FocusState {
    var focused by mutableStateOf(false)
    var pressed by mutableStateOf(false)
    /**
     * Plain field, not snapshot state; its isAttached is checked before focus is requested through
     * requester.
     */
    var coords: LayoutCoordinates? = null

    /** This item's [FocusRequester]; [GroupMemory] restores focus through it. */
    var requester: FocusRequester? = null

    /** Chrome items are never saved by [GroupMemory]. */
    var chrome = false
}
