/*
 * The start (not a test): launches the caption screen under Robolectric as the launcher does,
 * feeds the microphone from a 16 kHz mono 16-bit WAV at real-time pace, reports the battery, taps
 * the controls or dialog buttons it is told to, prints what the screen and its dialogs show and
 * saves a screenshot. The screen's clock moves with real time.
 * mvn -q -Pstart test -Dwav=speech.wav -Dtap=暂停,继续 -Dscreenshot=screen.png [-Ddeny=true] [-Dplugged=true]
 */
package com.sellavia.talkhelper

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptionStart {
    @Test
    fun start() {
        val pcm = System.getProperty("wav").orEmpty().takeIf { it.isNotBlank() }?.let(::readWav) ?: ShortArray(0)
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (position < pcm.size) pcm[position++] else 0
                return sizeInShorts
            }
        })
        val app = RuntimeEnvironment.getApplication()
        val deny = System.getProperty("deny") == "true"
        if (!deny) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The battery state a device reports: charging (AC) with -Dplugged=true, else on battery.
        val plugged = if (System.getProperty("plugged") == "true") BatteryManager.BATTERY_PLUGGED_AC else 0
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        println("battery: " + if (plugged == 0) "on battery" else "charging")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // With -Ddeny=true the user refuses the microphone permission the screen asks for.
        shadowOf(activity).lastRequestedPermission?.takeIf { deny }?.let { request ->
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        run(pcm.size * 1000L / SAMPLE_RATE + 1_500L)
        show(activity, "after the audio")
        val taps = System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        taps.forEach { label ->
            val target = (dialogs().flatMap { views(it.window!!.decorView) } + views(activity.window.decorView))
                .filterIsInstance<TextView>().firstOrNull { it.isShown && it.isClickable && it.text.toString() == label }
            if (target == null) println("no visible control \"$label\"") else target.performClick()
            run(1_000L)
            show(activity, "after tapping \"$label\"")
        }
        // The screen's notices show for 5 s: one last look once the last tap's has gone.
        if (taps.isNotEmpty()) {
            run(5_000L)
            show(activity, "6 s after the last tap")
        }
        System.getProperty("screenshot").orEmpty().takeIf { it.isNotBlank() }?.let { path ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // Each showing dialog is drawn over the screen, centred, as its window shows.
            dialogs().map { it.window!!.decorView }.forEach { dialog ->
                canvas.save()
                canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot saved to $path")
        }
        activity.finish()
        run(500L)
    }

    // Lets the main looper run while the microphone and engine threads work, its clock moving with real time.
    private fun run(durationMs: Long) {
        val end = System.currentTimeMillis() + durationMs
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    private fun show(activity: MainActivity, title: String) {
        val all = views(activity.window.decorView)
        val status = all.filterIsInstance<TextView>().first { it.tag == MainActivity.TAG_STATUS }
        val captions = all.filterIsInstance<MainActivity.CaptionView>().first()
        println("== $title")
        println("status: ${status.text}")
        if (captions.shownText.isEmpty()) println("caption: (${captions.placeholder})")
        captions.shownText.forEach { println("caption: $it") }
        println("controls: " + all.filterIsInstance<TextView>().filter { it.isShown && it.isClickable && it !== status }
            .joinToString(" | ") { it.text })
        all.filterIsInstance<TextView>().filter { it.isShown && !it.isClickable && it.parent !== status.parent }
            .forEach { println("panel: ${it.text}") }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("opened: ${it.action ?: it.component}") }
        dialogs().forEach { dialog ->
            val texts = views(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            println("dialog: " + texts.filter { !it.isClickable }.joinToString(" / ") { it.text } +
                " | buttons: " + texts.filter { it.isClickable }.joinToString(" | ") { it.text })
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    // Reads the data chunk of a 16 kHz mono 16-bit PCM WAV.
    private fun readWav(path: String): ShortArray {
        val bytes = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        while (offset + 8 <= bytes.limit()) {
            val id = String(bytes.array(), offset, 4, Charsets.US_ASCII)
            val size = bytes.getInt(offset + 4)
            if (id == "data") {
                val samples = ShortArray(size.coerceAtMost(bytes.limit() - offset - 8) / 2)
                for (i in samples.indices) samples[i] = bytes.getShort(offset + 8 + i * 2)
                return samples
            }
            offset += 8 + size + (size and 1)
        }
        error("No data chunk in $path")
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
