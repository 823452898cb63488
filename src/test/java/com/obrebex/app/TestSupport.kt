package com.obrebex.app

import android.content.Context
import com.obrebex.app.data.EventRepository
import com.obrebex.app.data.Snapshot
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

object TestSupport {
    /** Forgets EventRepository's in-memory state, so that the next load reads filesDir again. */
    fun resetRepository() {
        val cls = EventRepository::class.java
        cls.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(EventRepository, false)
        @Suppress("UNCHECKED_CAST")
        (cls.getDeclaredField("_snapshot").apply { isAccessible = true }.get(EventRepository)
            as MutableStateFlow<Snapshot?>).value = null
    }

    /** Saves [snap] as filesDir/eventos.json, the way the app keeps it, and forgets the loaded one. */
    fun save(ctx: Context, snap: Snapshot) {
        File(ctx.filesDir, "eventos.json").writeText(Json.encodeToString(Snapshot.serializer(), snap))
        resetRepository()
    }
}
