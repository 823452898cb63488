package com.obrebex.app.ui

// Slot de nombre: texto en una línea, variante en dos líneas y si es el ganador.
internal class NamesLayerSlot(
    val text: String,    val left: Float,
    val width: Float,    val one: Float,
    val twoLines: String,    val twoSp: Float,
    val win: Boolean,
)
