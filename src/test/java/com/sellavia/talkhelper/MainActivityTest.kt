/*
 * Runs MainActivity under Robolectric with ShadowAudioRecord reading from a synthetic PCM array,
 * so captions, status text and buttons can be checked against known input. launch installs that
 * audio source, grants the microphone unless told not to, and records the controller. Captions
 * arrive from work the main looper does not run by itself, so waitFor and idle alternate real
 * sleeps with looper idling until a condition holds or 20 seconds pass. Views are found by text or
 * tag through the views walk, which DedicatedModeTest also uses. tearDown stops the activity,
 * gives trailing work 300 ms and clears the audio source.
 */
package com.sellavia.talkhelper

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.sellavia.talkhelper.asr.AsrModel
import com.sellavia.talkhelper.asr.AsrModelStore
import com.sellavia.talkhelper.asr.SherpaOnnxEngineTest.Companion.tones
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        idle(300)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun speechAndSoundBecomeCaptionsAndReviewStepsBackThenExpires() {
        val activity = launch(speech())
        // The spoken and tone parts of speech() are expected to end as these two captions.
        waitFor { captions(activity) == listOf("你好", "[音乐]") }
        assertEquals(text(R.string.status_listening), status(activity))

        // Each previous step moves back one caption. The status counts the position, here 1 of 2,
        // and only the first caption shows.
        tap(activity, R.string.control_previous)
        assertEquals(app.getString(R.string.status_previous, 1, 2), status(activity))
        assertEquals(listOf("你好"), captions(activity))
        // At the first caption there is no earlier one to step to.
        tap(activity, R.string.control_previous)
        assertEquals(text(R.string.status_no_earlier), status(activity))

        // Advancing the looper clock by 31 s lets the review lapse back to the live captions and
        // listening status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf("你好", "[音乐]"), captions(activity))
        assertEquals(text(R.string.status_listening), status(activity))
    }

    @Test
    fun pauseStopsCaptureAndResumeKeepsTheTranscript() {
        val activity = launch(speech())
        waitFor { captions(activity).size == 2 }
        tap(activity, R.string.control_pause)
        waitFor { status(activity) == text(R.string.status_paused) }
        assertTrue(button(activity, R.string.control_resume).isShown)
        tap(activity, R.string.control_resume)
        waitFor { status(activity) == text(R.string.status_listening) }
        // Resuming keeps the captions from before the pause.
        assertEquals(listOf("你好", "[音乐]"), captions(activity))
    }

    @Test
    fun deniedMicrophoneShowsThePermissionError() {
        // Without the grant, the denial is delivered by hand with request code 1.
        val activity = launch(ShortArray(0), grant = false)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(text(R.string.error_permission), status(activity))
        // The caption view falls back to its ready placeholder.
        assertEquals(text(R.string.caption_ready), activity.findViewWithTag<MainActivity.CaptionView>(MainActivity.TAG_CAPTIONS).placeholder)
    }

    @Test
    fun closeShowsOnlyOnBattery() {
        val activity = launch(ShortArray(0))
        // An EXTRA_PLUGGED of 0 means no power source, that is, running on battery.
        battery(plugged = 0)
        assertTrue(button(activity, R.string.control_close).isShown)
        battery(plugged = BatteryManager.BATTERY_PLUGGED_AC)
        assertEquals(View.GONE, button(activity, R.string.control_close).visibility)
    }

    @Test
    fun releaseBuildRefusesTheReplayInputAndUsesTheMicrophone() {
        // The replay path is refused with a status message, yet captions still come from the
        // microphone source.
        val activity = launch(speech(), Intent().putExtra(MainActivity.EXTRA_REPLAY_PATH, "/sdcard/replay.wav"))
        assertEquals(text(R.string.error_replay_debug_only), status(activity))
        waitFor { captions(activity).contains("你好") }
    }

    @Test
    fun choosingTheOtherModelSwitchesAndPersists() {
        val activity = launch(ShortArray(0))
        tap(activity, R.string.app_name)
        val option = views(activity.window.decorView).filterIsInstance<RadioButton>().first { it.text == AsrModel.PARAFORMER_SMALL.label }
        option.performClick()
        // ProgressDialog is itself an AlertDialog, so this waits until the latest dialog is a
        // plain AlertDialog rather than the progress dialog.
        waitFor { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog } }
        assertEquals(text(R.string.model_switch_dialog_success), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        assertEquals(AsrModel.PARAFORMER_SMALL, AsrModelStore(app).load(true))
        waitFor { status(activity) == text(R.string.status_listening) }
        // Back to the default, so the process-wide state matches the other tests' fresh store.
        views(activity.window.decorView).filterIsInstance<RadioButton>().first { it.text == AsrModel.SENSEVOICE.label }.performClick()
        waitFor { AsrModelStore(app).load(true) == AsrModel.SENSEVOICE }
    }

    /**
     * position advances across reads, so consecutive reads continue through the array and later
     * reads get zeros.
     */
    private fun launch(pcm: ShortArray, extras: Intent = Intent(), grant: Boolean = true): MainActivity {
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Sleeping sizeInShorts / 64 ms paces reads at four times real time for 16 kHz
                // audio: 1,600 shorts, which is 100 ms of sound, take 25 ms.
                Thread.sleep(sizeInShorts / 64L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (position < pcm.size) pcm[position++] else 0
                // Every read reports the whole request as filled.
                return sizeInShorts
            }
        })
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Copying the extras into an explicit intent for MainActivity keeps any extra, such as the
        // replay path.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(extras).setClass(app, MainActivity::class.java)).setup()
        return controller!!.get()
    }

    /**
     * 0.5 s of silence, 100 Hz and 600 Hz for 0.6 s each, 1.5 s of silence, 2 s of quiet 4,300 Hz
     * and 1 s of silence: 6.2 s in total, or 99,200 samples at 16 kHz.
     */
    private fun speech(): ShortArray = tones(0 to 0.5, 100 to 0.6, 600 to 0.6, 0 to 1.5, 4300 to 2.0, 0 to 1.0)

    private fun battery(plugged: Int) {
        // The sticky ACTION_BATTERY_CHANGED reaches receivers registered for it, and idling
        // delivers it before the check.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, and check throws IllegalStateException with "timed out"
        // once it passes.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(20)
        }
    }

    private fun idle(ms: Long) {
        // The sleep gives other threads time to post work, then idle runs what they posted.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(activity: MainActivity, textRes: Int) {
        button(activity, textRes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(res: Int) = app.getString(res)

    /**
     * Unlike the dedicated-mode tap, this does not require the view to be shown, so a gone button
     * such as close can still be found and checked.
     */
    private fun button(activity: MainActivity, textRes: Int): TextView =
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.isClickable && it.text == text(textRes) }

    private fun status(activity: MainActivity) = activity.findViewWithTag<TextView>(MainActivity.TAG_STATUS).text.toString()

    private fun captions(activity: MainActivity) = activity.findViewWithTag<MainActivity.CaptionView>(MainActivity.TAG_CAPTIONS).shownText

    private fun <T : View> MainActivity.findViewWithTag(tag: String): T = window.decorView.findViewWithTag(tag)

    companion object {
        // Pre-order walk: the view first, then each child's subtree in child order.
        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    }
}
