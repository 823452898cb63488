package com.obrebex.app.data

/** Versão de schema do snapshot local. */
internal const val SNAPSHOT_VERSION = 3
