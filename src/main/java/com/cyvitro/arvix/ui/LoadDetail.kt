package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.Detail
import com.cyvitro.arvix.net.DetailData

/** Carga el detalle del elemento con el id dado. */
private suspend fun loadDetail(id: String): Detail? = DetailData.load(id)
