package com.telneno.asesor

// Clave por defecto (nula) para los elementos de la lista de plantillas.
private object PlantillaItemsNullKey : Function1<Any?, Void?> {
    /**
     * Always returns null, whatever element it receives.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Void? = null
}
