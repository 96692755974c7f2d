package com.telneno.asesor

import org.junit.Assert.assertEquals
import org.junit.Test

class EtiquetaNombreComparatorTest {
    @Test fun ordenaPorNombreSinDistinguirMayusculas() {
        val etiquetas = listOf("b", "A", "C").mapIndexed { i, nombre -> EtiquetaApi(i, nombre) }
        assertEquals(listOf("A", "b", "C"), etiquetas.sortedWith(EtiquetaNombreComparator()).map { it.nombre })
    }
}
