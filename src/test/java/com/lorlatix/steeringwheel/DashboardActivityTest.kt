/*
 * Checks the dashboard on its own, with no server. It covers the offline HUD and chooser at start,
 * the status bar fed by battery broadcasts and the clock, and the gear readout's rotation under
 * accelerometer events. Sensor and battery inputs are pushed through Robolectric shadows. The
 * looper is then idled or its clock advanced so the activity can react.
 */
package com.lorlatix.steeringwheel

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Test
    fun startOpensTheOfflineHudAndTheChooser() {
        val activity = buildDashboard().setup().get()
        // Idling runs the work posted during setup, such as showing the chooser.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("OFFLINE", activity.text(R.id.connectionLabel))
        assertEquals(0xFFFF6B6B.toInt(), activity.textColor(R.id.connectionLabel))
        assertEquals("-.-.-.-", activity.text(R.id.ipAddressDisplay))
        assertEquals("0", activity.text(R.id.speedValueView))
        assertEquals("0 RPM", activity.text(R.id.rpmIndicator))
        assertEquals("N", activity.text(R.id.gearIndicatorView))
        val leds = activity.findViewById<LinearLayout>(R.id.rpmLedsContainer)
        assertEquals(15, leds.childCount)
        // All 15 rpm LEDs start dimmed to alpha 0.15; TelemetryTest counts alpha 1.0 as lit.
        assertTrue((0 until 15).all { leds.getChildAt(it).alpha == 0.15f })
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertChooserShowing()
    }

    @Test
    fun statusBarShowsClockBatteryAndPingUntilDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        // Sent before the activity exists; being sticky, it is delivered as soon as the activity
        // registers. Level 5 of scale 50 shows as 10%.
        app.sendStickyBroadcast(battery(level = 5, scale = 50))
        val controller = buildDashboard().setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("BAT 10%", activity.text(R.id.batteryStatusText))
        assertEquals(0xFFFF6B6B.toInt(), activity.textColor(R.id.batteryStatusText))
        assertTrue(activity.text(R.id.timeStatusText).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals("PING --", activity.text(R.id.wifiStatusText))

        app.sendStickyBroadcast(battery(level = 45, scale = 50))
        // Level 45 of 50 gives 90%; ten seconds of looper time lets any pending refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("BAT 90%", activity.text(R.id.batteryStatusText))
        assertEquals(0x55FFFFFF, activity.textColor(R.id.batteryStatusText))

        controller.pause().stop().destroy()
        // After destroy this low reading must not reach the view, so the text stays at 90%.
        app.sendStickyBroadcast(battery(level = 5, scale = 50))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("BAT 90%", activity.text(R.id.batteryStatusText))
    }

    @Test
    fun gearReadoutTurnsAgainstTheRollAndStopsListeningOnPause() {
        val controller = buildDashboard()
        // The sensor is added before setup() so it already exists when the activity registers for
        // the accelerometer.
        val sensorManager = controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val activity = controller.setup().get()
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer))
        val gear = activity.findViewById<View>(R.id.gearIndicatorView)

        fun roll(degrees: Double) {
            // An acceleration of (cos r, sin r, 0) is the vector whose roll is the given angle.
            val r = Math.toRadians(degrees)
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(floatArrayOf(cos(r).toFloat(), sin(r).toFloat(), 0f)).build())
        }
        // Each reading closes 18% of the gap to minus the roll.
        roll(90.0)
        // From rest at 0 the target is −90, and 18% of that gap is −16.2.
        assertEquals(-16.2f, gear.rotation, 0.01f)
        roll(170.0)
        // The target −170 is −153.8 away from −16.2; 18% of that is −27.684, giving −43.884.
        assertEquals(-43.884f, gear.rotation, 0.01f)
        // 170 to -175 is a turn of +15, not -345.
        roll(-175.0)
        // The target 175 lies 218.884 ahead of −43.884, which wraps to −141.116. 18% of that is
        // about −25.401, giving −69.285.
        assertEquals(-69.285f, gear.rotation, 0.01f)

        controller.pause()
        // Pausing must unregister the activity from every sensor, not just the accelerometer.
        assertFalse(shadowOf(sensorManager).hasListener(activity))
    }

    private fun battery(level: Int, scale: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, scale)
}
