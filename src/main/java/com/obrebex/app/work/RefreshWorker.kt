/*
 * The app's unique background refresh work in WorkManager, which WweApp cancels at every start.
 */
package com.obrebex.app.work

import android.content.Context
import androidx.work.WorkManager

object RefreshWorker {
    const val UNIQUE_NAME = "refresh_events"

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
}
