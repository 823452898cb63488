/*
 * Keeps a shared Compose long state holding current wall-clock milliseconds, so readers recompose
 * as time moves.
 */
package com.obrebex.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Refreshes the current time every 20 seconds for as long as the coroutine runs.
internal suspend fun tickNow(now: MutableLongState) {
    while (true) {
        now.longValue = System.currentTimeMillis()
        // Delay is cancellable, so cancelling the coroutine ends this loop.
        delay(20_000)
    }
}
