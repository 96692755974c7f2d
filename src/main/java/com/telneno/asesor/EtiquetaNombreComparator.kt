/*
 * Sorts labels by name without regard to case, comparing lowercased names.
 */
package com.telneno.asesor

class EtiquetaNombreComparator : Comparator<EtiquetaApi> {
    override fun compare(
        a: EtiquetaApi,
        b: EtiquetaApi,
    ): Int = compareValues(a.nombre.lowercase(), b.nombre.lowercase())
}
