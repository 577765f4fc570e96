package com.lorlatix.steeringwheel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TelemetryTest : DashboardWithServerTest() {

    /** Waits until the HUD shows the line whose speed is [speed]. */
    private fun waitForSpeed(speed: String) = waitFor { activity.text(R.id.speedValueView) == speed }

    private fun litLeds(): Int {
        val leds = activity.findViewById<LinearLayout>(R.id.rpmLedsContainer)
        // Counts only the LEDs at full alpha; dim ones sit at 0.15.
        return (0 until leds.childCount).count { leds.getChildAt(it).alpha == 1.0f }
    }

    /**
     * Compares all expected texts as one list, so a failure shows every mismatch at once.
     */
    private fun assertTexts(vararg expected: Pair<Int, String>) =
        assertEquals(expected.map { it.second }, expected.map { activity.text(it.first) })

    private fun assertColors(vararg expected: Pair<Int, Long>) =
        assertEquals(expected.map { it.second.toInt() }, expected.map { activity.textColor(it.first) })

    @Test
    fun eachLineFormatReachesTheHud() {
        stream(
            "T:120:4:6500",
            "T:121:0:100",
            "J:{\"speed_kmh\":201.6,\"gear\":5,\"rpm\":7600,\"max_rpm\":8000,\"fuel\":42.37," +
                "\"currentLapMs\":83456,\"bestLapMs\":0,\"tyreTempFl\":55,\"tyreTempFr\":80,\"tyreTempRl\":106," +
                "\"tyreTempRr\":105,\"tyrePressureFl\":27.46,\"tyrePressureFr\":27.5,\"tyrePressureRl\":26,\"tyrePressureRr\":26.1," +
                "\"drs\":1,\"tc\":2.6,\"abs\":3,\"engineTemp\":91.4,\"brakeBias\":0.563,\"position\":3,\"numCars\":20}",
            "{\"speed\":77,\"gear\":-1,\"rpm\":3000,\"maxRpm\":6000,\"current_lap_ms\":61005,\"best_lap_ms\":60000," +
                "\"tyre_core_temperature\":[59,60,105,106],\"tyre_pressures\":[26,26.1,25.9,26.04],\"drs_enabled\":true," +
                "\"water_temp\":80,\"brake_bias\":57.5,\"position\":1,\"num_cars\":0}",
            "{\"speed\":",
            "T:1:x:2",
            "T:33:1:0")

        // "T:" lines carry the gear shifted up by one.
        waitForSpeed("120")
        // T:120:4:6500 shows gear 3 and 6500 RPM; a T line carries no fuel or lap time, so those
        // show zero and dashes.
        assertTexts(R.id.gearIndicatorView to "3", R.id.rpmIndicator to "6500 RPM", R.id.tvFuel to "0.0 L",
            R.id.tvLapTime to "LAP --:--.---", R.id.tvDRS to "OFF")
        assertEquals(5, litLeds()) // 6500 / 9000 = 0.72
        waitForSpeed("121")
        // Gear 0 in a T line becomes reverse after the shift.
        assertTexts(R.id.gearIndicatorView to "R")

        waitForSpeed("201")
        // 201.6 km/h shows as 201, so speed is cut, not rounded. 42.37 gives 42.4 L and 83456 ms
        // gives 01:23.456. A best lap of 0 shows dashes, tc 2.6 rounds to 3, and brakeBias 0.563
        // shows as 56.3 %.
        assertTexts(R.id.gearIndicatorView to "5", R.id.rpmIndicator to "7600 RPM", R.id.tvFuel to "42.4 L",
            R.id.tvLapTime to "LAP 01:23.456", R.id.tvBestLap to "BEST --:--.---",
            R.id.tvTyreFL to "55", R.id.tvTyreFR to "80", R.id.tvTyreRL to "106", R.id.tvTyreRR to "105",
            R.id.tvTyrePressFL to "27.5", R.id.tvTyrePressFR to "27.5", R.id.tvTyrePressRL to "26.0",
            R.id.tvTyrePressRR to "26.1", R.id.tvDRS to "ON", R.id.tvTC to "3", R.id.tvABS to "3",
            R.id.tvWaterTemp to "91°", R.id.tvBrakeBias to "56.3 %", R.id.tvPosition to "POS 3 / 20")
        // The tyre temperatures 55, 80, 106 and 105 take three colours between them: 105 still
        // shares the colour of 80, while 106 does not.
        assertColors(R.id.tvTyreFL to 0xFF7AA2F7, R.id.tvTyreFR to 0xFF9ECE6A, R.id.tvTyreRL to 0xFFFF6B6B,
            R.id.tvTyreRR to 0xFF9ECE6A, R.id.tvDRS to 0xFF00FF00)
        assertEquals(13, litLeds()) // 7600 / 8000 = 0.95

        waitForSpeed("77")
        // The snake_case keys fill the same fields, and the tyre arrays run FL, FR, RL, RR. 26.04
        // rounds to 26.0, brake_bias 57.5 shows unscaled and num_cars 0 shows as dashes.
        assertTexts(R.id.gearIndicatorView to "R", R.id.rpmIndicator to "3000 RPM",
            R.id.tvLapTime to "LAP 01:01.005", R.id.tvBestLap to "BEST 01:00.000",
            R.id.tvTyreFL to "59", R.id.tvTyreFR to "60", R.id.tvTyreRL to "105", R.id.tvTyreRR to "106",
            R.id.tvTyrePressFL to "26.0", R.id.tvTyrePressFR to "26.1", R.id.tvTyrePressRL to "25.9",
            R.id.tvTyrePressRR to "26.0", R.id.tvDRS to "ON", R.id.tvWaterTemp to "80°",
            R.id.tvBrakeBias to "57.5 %", R.id.tvPosition to "POS 1 / --")
        // 59 takes the colour of 55 and 60 takes that of 80, so the lower band ends between 59 and
        // 60.
        assertColors(R.id.tvTyreFL to 0xFF7AA2F7, R.id.tvTyreFR to 0xFF9ECE6A, R.id.tvTyreRL to 0xFF9ECE6A,
            R.id.tvTyreRR to 0xFFFF6B6B)
        assertEquals(0, litLeds()) // 3000 / 6000 = 0.5

        // The malformed lines are dropped and the stream goes on.
        waitForSpeed("33")
        // A T line resets what it does not carry: fuel and brake bias fall back to zero, and gear
        // 1 shifts down to N.
        assertTexts(R.id.gearIndicatorView to "N", R.id.tvFuel to "0.0 L", R.id.tvBrakeBias to "0.0 %")
        assertEquals("CONNECTED", activity.text(R.id.connectionLabel))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun carCoordinatesDrawTheDrivenPathOnTheTrackMap() {
        val map = activity.findViewById<View>(R.id.trackMapView)
        // Taken before any line arrives, as the reference for an empty map.
        val blank = snapshot(map)
        stream(
            "{\"speed\":1,\"carCoordX\":0,\"carCoordZ\":50}",
            "{\"speed\":2,\"carCoordX\":100,\"carCoordZ\":0}",
            "{\"speed\":3,\"carCoordX\":0,\"carCoordZ\":0}")
        // By speed 2 two points have been drawn, so the map must differ from the blank one.
        waitForSpeed("2")
        val driven = snapshot(map)
        assertFalse(driven.sameAs(blank))
        // Both coordinates 0 is "no position": the map stays as it was.
        waitForSpeed("3")
        assertTrue(snapshot(map).sameAs(driven))
    }

    private fun snapshot(view: View): Bitmap {
        // A zero-sized view cannot be drawn into a bitmap, so the map must already be laid out.
        assertTrue(view.width > 0 && view.height > 0)
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
