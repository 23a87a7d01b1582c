package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.SearchData
import com.cyvitro.arvix.net.SearchResult

/** Consulta de búsqueda. */
fun runSearchQuery(query: String): SearchResult? = SearchData.search(query)
