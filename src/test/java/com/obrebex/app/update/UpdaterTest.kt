/*
 * Drives the Updater singleton against StubServer folders through check, checkIfDue and
 * downloadAndInstall, reading its state flow and the posted notifications. Updater's state
 * outlives each test, so reset puts it back to Idle through reflection and clears what the install
 * shadow recorded. RecordingSession replaces Robolectric's install session and keeps the bytes
 * written to it, so a test can compare them with the served file.
 */
package com.obrebex.app.update

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.obrebex.app.MainActivity
import com.obrebex.app.TestSupport
import com.obrebex.app.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** Keeps what the app writes into an install session, which Robolectric's own shadow drops. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Every session, whatever the name, offset or length, writes into the one shared buffer.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The bytes are copied before the shadow's own commit, so a non-null `committed` means a
        // commit took place.
        committed = written.toByteArray()
        super.commit(statusReceiver)
    }

    companion object {
        /**
         * These live in the companion so the shadow instances and the test see the same buffer;
         * reset clears them before each test.
         */
        val written = ByteArrayOutputStream()
        var committed: ByteArray? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Its "newer" and "current" subfolders hold the two update sites. The root itself lacks the
     * release files, which is why the failure test serves it.
     */
    private val site = File("src/test/resources/update-site")
    private var server: StubServer? = null
    private val newer = Updater.Release(
        "3.0", 30, "https://releases.obrebex.com/app/app-3.0.apk"
    )

    @Before
    fun reset() {
        // Updater is an object, so its private `_state` flow is set back to Idle by reflection
        // before each test.
        @Suppress("UNCHECKED_CAST")
        (Updater::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(Updater)
            as MutableStateFlow<Updater.State>).value = Updater.State.Idle
        RecordingSession.written.reset()
        RecordingSession.committed = null
        // The permission is granted in every test, so an empty notification list comes from the
        // check itself and not from a denied permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        server?.stop()
        System.clearProperty("sources.base")
    }

    private fun serve(folder: File) {
        server = StubServer(folder).also { System.setProperty("sources.base", it.start()) }
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun manualCheckOffersNewerReleaseWithoutNotifying() {
        serve(File(site, "newer"))
        runBlocking { Updater.check(app, manual = true) }
        assertEquals(Updater.State.Available(newer), Updater.state.value)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun checkFindsInstalledVersionUpToDate() {
        serve(File(site, "current"))
        runBlocking { Updater.check(app, manual = true) }
        assertEquals(Updater.State.UpToDate, Updater.state.value)
    }

    @Test
    fun dueBackgroundCheckNotifiesNewerRelease() {
        serve(File(site, "newer"))
        runBlocking { Updater.checkIfDue(app) }
        assertEquals(Updater.State.Available(newer), Updater.state.value)
        // A due background check must post exactly one notification, whose title names the
        // version.
        val title = notifications().single().extras.getString(Notification.EXTRA_TITLE)
        assertTrue(title, title!!.contains("3.0"))
    }

    @Test
    fun checkIfDueSkipsAfterRecentCheck() {
        serve(File(site, "newer"))
        runBlocking {
            Updater.check(app, manual = true)
            // The manual check just before leaves checkIfDue with nothing due.
            Updater.checkIfDue(app)
        }
        // A background check would have notified the newer release.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun installWaitsForPermissionThenResumesFromActivity() {
        serve(File(site, "newer"))
        TestSupport.resetRepository()
        // Without install permission the download must stop at NeedsPermission, open the
        // unknown-sources settings for this package and commit nothing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        runBlocking {
            Updater.check(app, manual = true)
            Updater.downloadAndInstall(app, newer)
        }
        assertEquals(Updater.State.NeedsPermission(newer), Updater.state.value)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertNull(RecordingSession.committed)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then resuming the activity must resume the pending install.
        activity.pause().resume()
        val deadline = System.currentTimeMillis() + 10_000
        // The download finishes off the main thread, so the main looper is idled every 20 ms for
        // up to 10 seconds until a commit shows.
        while (RecordingSession.committed == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The release URL's host and path map to this file under the newer folder, so the
        // committed bytes must equal it.
        val apk = File(site, "newer/releases.obrebex.com/app/app-3.0.apk").readBytes()
        assertArrayEquals(apk, RecordingSession.committed)
    }

    @Test
    fun failedDownloadAndFailedCheckShowFailed() {
        serve(site)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        runBlocking { Updater.downloadAndInstall(app, newer) }
        assertTrue(Updater.state.value is Updater.State.Failed)
        assertNull(RecordingSession.committed)
        // Calling reset here returns the state to Idle, so the second Failed comes from the check
        // and is not left over from the download.
        reset()
        runBlocking { Updater.check(app, manual = false) }
        assertTrue(Updater.state.value is Updater.State.Failed)
    }
}
