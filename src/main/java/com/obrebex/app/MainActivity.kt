/*
 * Hosts the Compose UI root and wires its callbacks to event refreshing, update checks and a test
 * notification. openEventId and lastError are state flows passed to AppRoot, so values written by
 * onCreate, onNewIntent and refresh reach the screen directly. onStart reads the repository
 * snapshot and lastAttempt to decide whether to refresh. onResume either resumes a pending install
 * or checks for updates, and refresh turns failures into user-facing messages.
 */
package com.obrebex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.obrebex.app.data.EventRepository
import com.obrebex.app.data.SNAPSHOT_VERSION
import com.obrebex.app.notify.AlarmScheduler
import com.obrebex.app.notify.Notifications
import com.obrebex.app.ui.AppRoot
import com.obrebex.app.update.Updater
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Null means no event to open; it is filled from the "event_id" extra of the launching intent
     * and of later intents.
     */
    private val openEventId = MutableStateFlow<String?>(null)
    private val lastError = MutableStateFlow<String?>(null)
    /**
     * Milliseconds of the last refresh that got past the refreshing check; onStart uses it to
     * space out retries, and 0 lets the first start retry at once.
     */
    private var lastAttempt = 0L
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the result itself is ignored.
     */
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads before onStart runs, because onStart reads the snapshot.
        EventRepository.load(this)
        openEventId.value = intent.getStringExtra(Notifications.EXTRA_EVENT_ID)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            AppRoot(
                openEventId = openEventId,
                actionError = lastError,
                onRefresh = ::refresh,
                onTestNotification = ::testNotification,
                onCheckUpdate = { lifecycleScope.launch { Updater.check(applicationContext, manual = true) } },
                onInstallUpdate = { release ->
                    lifecycleScope.launch { Updater.downloadAndInstall(applicationContext, release) }
                }
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Los datos guardados por otra versión de la app se vuelven a pedir enseguida;
        // los que faltan, son de un formato antiguo o están caducados, con pausa entre intentos.
        val snapshot = EventRepository.snapshot.value
        // An obsolete snapshot does not check lastAttempt, so it refreshes on every start unless a
        // refresh is already running.
        val obsolete = snapshot != null && snapshot.appVersion != 29

        // Example: with updatedAt 11 minutes ago, 660000 ms exceeds RELOAD_AFTER_MS (600000), so
        // the data counts as incomplete, and it reloads only if lastAttempt is also more than 10
        // minutes old.
        val incomplete = snapshot == null ||
            snapshot.version < SNAPSHOT_VERSION ||
            System.currentTimeMillis() - snapshot.updatedAt > RELOAD_AFTER_MS
        // Only the first matching branch runs, so one start triggers at most one refresh.
        when {
            obsolete && !EventRepository.refreshing.value -> refresh()
            incomplete && System.currentTimeMillis() - lastAttempt > RELOAD_AFTER_MS -> refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Si venimos de dar el permiso «instalar apps desconocidas», se descarga
        // e instala sola sin pedirle volver a tocar «Actualizar».
        lifecycleScope.launch {
            val update = Updater.state.value
            // NeedsPermission keeps the release that was waiting, so once installs are allowed it
            // is installed without fetching it again.
            if (update is Updater.State.NeedsPermission && packageManager.canRequestPackageInstalls()) {
                Updater.downloadAndInstall(applicationContext, update.release)
            } else if (isOnline()) {
                Updater.checkIfDue(applicationContext)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without the extra leaves the currently open event unchanged.
        intent.getStringExtra(Notifications.EXTRA_EVENT_ID)?.let { openEventId.value = it }
    }

    private fun refresh() {
        // Returns without touching lastAttempt while a refresh is in progress.
        if (EventRepository.refreshing.value) return
        // Set before the connectivity check so that an attempt made offline still delays the
        // retries in onStart.
        lastAttempt = System.currentTimeMillis()
        // Sin conexión se avisa al usuario en lugar de no hacer nada.
        if (!isOnline()) {
            lastError.value = OFFLINE
            return
        }
        lifecycleScope.launch {
            val result = EventRepository.refresh(applicationContext)
            val error = result.exceptionOrNull()
            // A success clears any earlier error. An IOException, or a connection lost during the
            // call, maps to OFFLINE, and any other failure gets a generic message.
            lastError.value = when {
                error == null -> null
                error is IOException || !isOnline() -> OFFLINE
                else -> "No se pudo actualizar ahora mismo"
            }
        }
    }

    /**
     * Returns false when there is no active network or its capabilities are unavailable.
     */
    private fun isOnline(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun testNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Permission can be granted while notifications are still turned off in system settings,
        // so this opens the app's notification settings instead of scheduling.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Toast.makeText(this, "Activa las notificaciones de la app", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            return
        }
        // Se programa en el sistema: avisa aunque la app se cierre después.
        AlarmScheduler.scheduleTest(applicationContext, delayMs = 5_000)
        Toast.makeText(this, "Te llegará en 5 segundos (puedes cerrar la app)", Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * 10 × 60 × 1000 = 600000 ms.
         */
        private const val RELOAD_AFTER_MS = 10 * 60 * 1000L
        /**
         * Shown both when no network is detected and when a refresh fails with an IOException.
         */
        const val OFFLINE = "Sin conexión a internet"
    }
}
