package com.obrebex.app

import com.obrebex.app.data.EventRepository
import com.obrebex.app.data.Snapshot
import kotlinx.coroutines.flow.MutableStateFlow

object TestSupport {
    /** Forgets EventRepository's in-memory state, so that the next load reads filesDir again. */
    fun resetRepository() {
        val cls = EventRepository::class.java
        cls.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(EventRepository, false)
        @Suppress("UNCHECKED_CAST")
        (cls.getDeclaredField("_snapshot").apply { isAccessible = true }.get(EventRepository)
            as MutableStateFlow<Snapshot?>).value = null
    }
}
