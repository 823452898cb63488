package com.obrebex.app.ui

// Slot de nombre de equipo.
internal class NamesLayerTeamSlot(
    val text: String,    val left: Float,
    val width: Float,    val win: Boolean,
)
