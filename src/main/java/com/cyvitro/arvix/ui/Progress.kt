/*
 * Per-id progress value, where `@Immutable` lets Compose skip recomposition for equal instances.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.Immutable

@Immutable
data class Progress(val id: String, val pct: Float, val left: Int, val episodeId: String?)
