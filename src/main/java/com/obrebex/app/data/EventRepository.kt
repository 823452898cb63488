/*
 * Keeps one JSON snapshot of events in the app's files directory and exposes it as a StateFlow.
 * load reads the disk only on its first call. refresh runs under the mutex: it calls load,
 * fetches, writes through a temporary file renamed over the target, publishes the result and
 * reschedules alarms. It may also launch a background news renewal. That job takes the same mutex,
 * so it only patches news into the current snapshot after refresh releases the lock.
 */
package com.obrebex.app.data

import android.content.Context
import android.util.Log
import com.obrebex.app.notify.AlarmScheduler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Repositorio del snapshot local (filesDir/eventos.json). Primero se sirve el último
 * snapshot; después se recarga desde las fuentes (ver [EventFetcher]).
 */
object EventRepository {
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode; encodeDefaults also writes
     * fields that hold default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Shared by refresh and renewNews so their file writes and snapshot updates never run at the
     * same time.
     */
    private val mutex = Mutex()

    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    @Volatile
    private var loaded = false

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "eventos.json")

    /** Carga idempotente (solo disco, sin red). Devuelve el último snapshot guardado. */
    @Synchronized
    fun load(ctx: Context): Snapshot? {
        // Later calls return the in-memory value, which refresh may have replaced since.
        if (loaded) return _snapshot.value
        // A missing file, a read error or bad JSON all yield null, and loaded still becomes true,
        // so a failed read is not retried.
        val snap = runCatching {
            val f = file(ctx).takeIf { it.exists() } ?: return@runCatching null
            json.decodeFromString<Snapshot>(f.readText())
        }.getOrNull()
        _snapshot.value = snap
        loaded = true
        return _snapshot.value
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun renewNews(ctx: Context) {
        background.launch {
            val fresh = runCatching { NewsSource.fetchArticles() }.getOrNull()
            // An exception or an empty list leaves the current news untouched.
            if (fresh.isNullOrEmpty()) return@launch
            mutex.withLock {
                // With no snapshot yet there is nothing to patch.
                val cur = _snapshot.value ?: return@launch
                val renewed = cur.copy(
                    news = fresh.map { it.toItem() },
                    newsAt = System.currentTimeMillis()
                )
                runCatching {
                    val f = file(ctx)
                    // Writing to a temporary file and renaming it means a crash mid-write leaves
                    // the old file intact.
                    val tmp = File(f.parentFile, f.name + ".tmp")
                    tmp.writeText(json.encodeToString(Snapshot.serializer(), renewed))
                    tmp.renameTo(f)
                    // Published only if the write did not throw.
                    _snapshot.value = renewed
                }
            }
        }
    }

    /**
     * Recarga todas las fuentes y reemplaza el snapshot. Reprograma alarmas con los
     * eventos refrescados. Serializado con un Mutex.
     */
    suspend fun refresh(ctx: Context): Result<Snapshot> = mutex.withLock {
        // Set inside the lock, so a caller queued on the mutex only shows refreshing once it holds
        // it.
        _refreshing.value = true
        try {
            val previous = load(ctx)
            // Salvaguarda: si el fetch se cuelga no dejamos "actualizando" pegado;
            // fallamos limpio y queda lo último guardado.
            val snap = withTimeout(90_000) { EventFetcher.fetchAll(previous, true) }
            val f = file(ctx)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(json.encodeToString(Snapshot.serializer(), snap))
            tmp.renameTo(f)
            _snapshot.value = snap
            // Alarms are rescheduled only after the new snapshot is saved.
            AlarmScheduler.scheduleAll(ctx, snap.events)
            // When newsAt is older than updatedAt, the launched job waits on the mutex until this
            // block returns.
            if (snap.newsAt < snap.updatedAt) renewNews(ctx)
            Result.success(snap)
        } catch (e: Throwable) {
            Log.w("WWEEventos", "Fallo al recargar", e)
            Result.failure(e)
        } finally {
            _refreshing.value = false
        }
    }
}
