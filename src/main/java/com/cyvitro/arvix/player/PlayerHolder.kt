package com.cyvitro.arvix.player

/** Alberga un solo motor [VlcEngine] por proceso, creado la primera vez que se pide con [engine]. */
object PlayerHolder {
    private var eng: VlcEngine? = null

    /**
     * Synchronized so that concurrent first calls cannot each create their own engine.
     */
    @Synchronized
    fun engine(): VlcEngine = eng ?: VlcEngine().also { eng = it }

    @Synchronized
    fun release() {
        // Suelta la referencia de inmediato (una nueva llamada a engine() recrea el motor)
        // y libera el motor anterior en un hilo aparte.
        val e = eng ?: return
        eng = null
        Thread { e.release() }.start()
    }
}
