package com.telneno.asesor

// Obtiene el tipo de contenido del elemento en la posición indicada.
private class PlantillaItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
