/*
 * Runs once at process start, preparing notification delivery and stopping background refreshing
 * before any activity or alarm code runs.
 */
package com.obrebex.app

import android.app.Application
import androidx.work.Configuration
import com.obrebex.app.notify.Notifications
import com.obrebex.app.work.RefreshWorker

class WweApp : Application(), Configuration.Provider {
    // WorkManager starts on demand, from this configuration, the first time it is used.
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // El canal debe existir antes de que llegue el primer aviso.
        Notifications.createChannel(this)
        // Se cancela el trabajo de actualización en segundo plano.
        RefreshWorker.cancel(this)
    }
}
