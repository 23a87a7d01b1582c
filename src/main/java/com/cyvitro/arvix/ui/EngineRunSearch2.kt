package com.cyvitro.arvix.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runSearch2(q: String, query: String) {
    val r = withContext(Dispatchers.IO) { fetchResult(query) }
    // A null result still sets loading to false, so a failed fetch does not leave the search
    // spinning.
    if (r == null) { Engine.search = SearchData(q, loading = false); return }
    Engine.put(r.items)
    withContext(Dispatchers.IO) { processResult(r) }
    // Items are put before and again after processResult, so the store holds them at both stages.
    Engine.put(r.items)
    Engine.search = SearchData(q, r.items.map { it.id }, r.channels, false)
}
