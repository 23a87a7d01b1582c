/*
 * Loads a Detail for the given id via DetailData.load; the result may be null.
 */
package com.cyvitro.arvix

import com.cyvitro.arvix.net.Detail
import com.cyvitro.arvix.net.DetailData

suspend fun loadDetail(id: String): Detail? = DetailData.load(id)
