package com.cyvitro.arvix.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Current search query, held as snapshot state. */
object TvSearchState {
    /**
     * One query shared app-wide; writes recompose every composable reading q.
     */
    var q by mutableStateOf("")
}
