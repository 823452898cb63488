/*
 * Updates the app from its own release site. check reads the release description (a small JSON
 * document) through Http, compares its versionCode with the installed one and publishes the result
 * as a state for the list screen; checkIfDue does so at most once every CHECK_EVERY_MS.
 * downloadAndInstall needs the "install unknown apps" permission: without it the release waits in
 * NeedsPermission while the system settings screen is open, and MainActivity.onResume resumes it.
 * With it, the APK is downloaded through the same route and handed to PackageInstaller, whose
 * status (the user's confirmation, a failure) comes back to installResult.
 */
package com.obrebex.app.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.obrebex.app.data.Http
import com.obrebex.app.notify.Notifications
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object Updater {
    /** Descripción de la última versión publicada. */
    private const val RELEASE_URL = "https://releases.obrebex.com/app/release.json"
    private const val PREFS = "actualizaciones"
    private const val KEY_LAST_CHECK = "ultima_comprobacion"
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    private const val ACTION_INSTALL_STATUS = "com.obrebex.app.update.INSTALL_STATUS"
    private const val CHECK_FAILED = "No se pudo comprobar si hay actualizaciones"

    @Serializable
    data class Release(val version: String, val versionCode: Int, val apkUrl: String)

    sealed interface State {
        data object Idle : State
        data object Checking : State
        data object UpToDate : State
        data class Available(val release: Release) : State
        data class Downloading(val release: Release) : State
        /** Keeps the release that waits for the permission to install apps. */
        data class NeedsPermission(val release: Release) : State
        data class Failed(val message: String) : State
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient()

    /** Set once installResult is registered; it stays registered for the process's life. */
    private var listening = false

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    suspend fun check(ctx: Context, manual: Boolean) {
        _state.value = State.Checking
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        // SerializationException is an IllegalArgumentException: a malformed description fails
        // the check like a network error does.
        val release = try {
            val resp = Http.get(RELEASE_URL)
            json.decodeFromString<Release>(resp.body ?: throw IOException("HTTP ${resp.code}"))
        } catch (e: IOException) {
            _state.value = State.Failed(CHECK_FAILED)
            return
        } catch (e: IllegalArgumentException) {
            _state.value = State.Failed(CHECK_FAILED)
            return
        }
        val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
        if (release.versionCode > installed) {
            _state.value = State.Available(release)
            // The user who asked sees the offer on screen; a background check also notifies.
            if (!manual) Notifications.showUpdateAvailable(ctx, release.version)
        } else {
            _state.value = State.UpToDate
        }
    }

    suspend fun checkIfDue(ctx: Context) {
        val last = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK, 0L)
        if (System.currentTimeMillis() - last > CHECK_EVERY_MS) check(ctx, manual = false)
    }

    suspend fun downloadAndInstall(ctx: Context, release: Release) {
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            _state.value = State.NeedsPermission(release)
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        _state.value = State.Downloading(release)
        try {
            val apk = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(Http.route(release.apkUrl)).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    resp.body.bytes()
                }
            }
            install(ctx.applicationContext, apk)
        } catch (e: IOException) {
            _state.value = State.Failed("No se pudo descargar la actualización")
        }
    }

    private fun install(ctx: Context, apk: ByteArray) {
        if (!listening) {
            ContextCompat.registerReceiver(
                ctx, installResult, IntentFilter(ACTION_INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            listening = true
        }
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("app.apk", 0, apk.size.toLong()).use { out ->
                out.write(apk)
                session.fsync(out)
            }
            // Mutable, so that the installer can add its status; the package makes it explicit.
            val status = PendingIntent.getBroadcast(
                ctx, id, Intent(ACTION_INSTALL_STATUS).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    /**
     * The system asks the user to confirm an app's own install on its screen; a refusal or a
     * failed install ends in Failed. On success the new version replaces this process.
     */
    private val installResult = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                _state.value = State.Failed(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "No se pudo instalar la actualización"
                )
            }
        }
    }
}
