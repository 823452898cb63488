/*
 * Moves a pending event id into the current selection and resets the shared open-event flow.
 */
package com.obrebex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.MutableStateFlow

// Selects the pending event id, if any, and then clears it.
internal fun openPendingEvent(
    pendingOpen: State<String?>,
    openEventId: MutableStateFlow<String?>,
    selectedId: MutableState<String?>,
) {
    // With nothing pending, neither the selection nor the flow is touched.
    val pending = pendingOpen.value ?: return
    selectedId.value = pending
    // The selection is written before the flow is cleared.
    openEventId.value = null
}
