/*
 * Exercises dedicated mode under Robolectric through the shadow RoleManager and KeyguardManager.
 * On an insecure device, tapping the settings entry stores a pending home-role status and starts a
 * request whose result decides the stored state. A secure lock shows a refusal dialog instead. The
 * boot receiver starts MainActivity only while the home role is not held. Tests that open the
 * activity go through launch, which records the controller so tearDown can take it down, and
 * through tap, which runs queued main-looper work before the next assertion.
 */
package com.sellavia.talkhelper

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.sellavia.talkhelper.MainActivityTest.Companion.views
import com.sellavia.talkhelper.dedicated.DedicatedModeState
import com.sellavia.talkhelper.dedicated.DedicatedModeStore
import com.sellavia.talkhelper.dedicated.HomeRoleStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DedicatedModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val roles = shadowOf(app.getSystemService(RoleManager::class.java))
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // Every test starts with the home role available in the shadow but held by no one.
        roles.addAvailableRole(RoleManager.ROLE_HOME)
    }

    @After
    fun tearDown() {
        // The boot test never launches the activity, so controller stays null and the safe calls
        // skip the teardown.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun enablingOnAnInsecureDeviceRequestsTheHomeRoleAndKeepsItsResult() {
        val activity = launch()
        tap(activity, R.string.dedicated_settings_entry)
        // The status is already pending right after the tap, before any role result arrives.
        assertEquals(HomeRoleStatus.PENDING, DedicatedModeStore(app).load().homeRoleStatus)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The role is made held before the result is delivered, so the activity finds it held when
        // it handles that result.
        roles.addHeldRole(RoleManager.ROLE_HOME)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(DedicatedModeState(true, HomeRoleStatus.HELD), DedicatedModeStore(app).load())
        // The panel line with this prefix shows the mode label filled with the held-role text.
        assertEquals(app.getString(R.string.dedicated_mode_label, app.getString(R.string.dedicated_role_held)), panelTexts(activity).first { it.startsWith("专用模式：") })

        // Removing the last holder also makes the role unavailable in the shadow, so it is added back.
        roles.removeHeldRole(RoleManager.ROLE_HOME)
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        // The state stays enabled after pause and resume, but with the role gone the stored status
        // becomes lost.
        controller!!.pause().resume()
        assertEquals(DedicatedModeState(true, HomeRoleStatus.LOST), DedicatedModeStore(app).load())
    }

    @Test
    fun aSecureLockRefusesDedicatedMode() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val activity = launch()
        tap(activity, R.string.dedicated_settings_entry)
        assertEquals(app.getString(R.string.dedicated_locked_message), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // Once refused, the stored state stays disabled.
        assertFalse(DedicatedModeStore(app).load().enabled)
    }

    @Test
    fun bootOpensTheCaptionScreenOnlyWhenTheHomeRoleIsMissing() {
        DedicatedModeStore(app).save(DedicatedModeState(true, HomeRoleStatus.DENIED))
        ShadowSettings.setCanDrawOverlays(true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the state enabled, a denied role and no holder, the boot broadcast starts
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        roles.addHeldRole(RoleManager.ROLE_HOME)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Once the role is held, the same broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun launch(): MainActivity {
        // The microphone is granted before setup, and the app-name view is tapped so the later
        // taps and panel reads find their views.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        tap(activity, R.string.app_name)
        return activity
    }

    private fun tap(activity: MainActivity, textRes: Int) {
        // Only a shown, clickable TextView whose text equals the resource string matches; first
        // throws if none does, failing the test.
        views(activity.window.decorView).filterIsInstance<TextView>()
            .first { it.isShown && it.isClickable && it.text == app.getString(textRes) }.performClick()
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the text of every shown TextView in tree order, so a panel line can be found by its
     * prefix.
     */
    private fun panelTexts(activity: MainActivity) =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
}
