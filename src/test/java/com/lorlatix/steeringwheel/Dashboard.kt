/*
 * Builds the dashboard as the launcher would, polls the main looper in real time, reads views and
 * drives the connection chooser dialog. DashboardWithServerTest ties these together. It gives each
 * test a resumed activity and a server slot, which tearDown closes before destroying the activity.
 */
package com.lorlatix.steeringwheel

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.PcTelemetryServer

/** Builds the manifest's launcher activity from the launcher's intent, as the phone does. */
fun buildDashboard(): ActivityController<DashboardActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Throws a NullPointerException if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<DashboardActivity>
    return Robolectric.buildActivity(activityClass, intent)
}

/** Runs the main looper until [done] holds, failing after [seconds] of real time. */
fun waitFor(seconds: Long = 5, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Each pass runs the looper's due tasks and checks done before the deadline, so a
        // condition that holds on the pass after the deadline still passes. The short sleep gives
        // other threads real time to post results.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.textColor(id: Int) = findViewById<TextView>(id).currentTextColor

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Asserts that the "Connect Dashboard" chooser is showing with its three options. */
fun assertChooserShowing() {
    val dialog = latestDialog()
    assertTrue(dialog.isShowing)
    val adapter = dialog.listView.adapter
    assertEquals(
        listOf("WiFi (Auto-detect)", "USB Tethering (Auto-detect)", "Manual IP Address"),
        (0 until adapter.count).map { adapter.getItem(it) })
}

/** Taps one option of the chooser that is showing. */
fun chooseOption(which: Int) {
    // The list view is clicked with no view and the position as id. Idling then runs the dialog's
    // click handling, which may show the next dialog.
    latestDialog().listView.performItemClick(null, which, which.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Takes "Manual IP Address", types [ip] over the address the field holds and presses Connect. */
fun connectManually(ip: String): String {
    chooseOption(2)
    val dialog = latestDialog()
    // The dialog must be showing to have a window; the field is the first EditText found in its
    // view tree.
    val field = findEditText(dialog.window!!.decorView)!!
    // Read before it is overwritten, so callers can check the pre-filled address.
    val shown = field.text.toString()
    field.setText(ip)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    return shown
}

/**
 * Searches depth-first: an EditText is returned itself, otherwise its children are searched in
 * order and the first match wins. Gives null when none is found.
 */
private fun findEditText(view: View): EditText? = view as? EditText
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

/** Starts the dashboard for each test; closes it and the stand-in PC server after. */
abstract class DashboardWithServerTest {
    protected var server: PcTelemetryServer? = null
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity, already
     * taken through setup() to resumed.
     */
    protected val controller = buildDashboard().setup()
    protected val activity: DashboardActivity = controller.get()

    @After
    fun tearDown() {
        // The server is closed first; the activity is destroyed only if the test has not already
        // done so.
        server?.close()
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** Starts the stand-in with [lines] and connects to it by manual IP. */
    protected fun stream(vararg lines: String) {
        server = PcTelemetryServer(lines.toList())
        connectManually("127.0.0.1")
    }
}
