package com.telneno.asesor

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders tags by name ignoring case, so "B" sorts with "b".
 */
class EtiquetaNombreComparator<T> : Comparator<EtiquetaApi> {
    override fun compare(
        a: EtiquetaApi,
        b: EtiquetaApi,
    ): Int = compareValues(a.nombre.lowercase(), b.nombre.lowercase())
}
