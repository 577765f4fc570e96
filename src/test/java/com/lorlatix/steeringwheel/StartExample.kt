package com.lorlatix.steeringwheel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PcTelemetryServer

/**
 * The start example (README): the stand-in PC server streams the telemetry file, and the
 * dashboard starts as the launcher starts it, connects by the chosen option and prints its HUD
 * once a second. `mvn test` alone leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun run() {
        val lines = File(System.getProperty("telemetry")).readLines().filter { it.isNotBlank() }
        PcTelemetryServer(lines).use {
            val activity = buildDashboard().setup().get()
            // The connect property defaults to wifi; any other value ends the run with an error.
            when (val option = System.getProperty("connect", "wifi")) {
                "wifi" -> chooseOption(0)
                "usb" -> chooseOption(1)
                "manual" -> connectManually(System.getProperty("ip"))
                else -> error("connect must be wifi, usb or manual, not $option")
            }
            // Runs the main looper in real time.
            val looper = shadowOf(Looper.getMainLooper())
            // Each second is 20 steps of 50 ms real sleep plus 50 ms of looper time, so delayed
            // work runs at wall-clock pace. The seconds property defaults to 10.
            repeat(Integer.getInteger("seconds", 10)) {
                repeat(20) { Thread.sleep(50); looper.idleFor(Duration.ofMillis(50)) }
                fun t(id: Int) = activity.text(id)
                println("${t(R.id.connectionLabel)} ${t(R.id.ipAddressDisplay)} | speed ${t(R.id.speedValueView)}" +
                    " gear ${t(R.id.gearIndicatorView)} ${t(R.id.rpmIndicator)} | ${t(R.id.tvLapTime)}" +
                    " ${t(R.id.tvBestLap)} | fuel ${t(R.id.tvFuel)} | ${t(R.id.tvPosition)}" +
                    " | DRS ${t(R.id.tvDRS)} TC ${t(R.id.tvTC)} ABS ${t(R.id.tvABS)}")
            }
            val hud = activity.window.decorView
            // The window has been laid out by now, so its size is known; native graphics mode
            // makes the drawing produce real pixels.
            val bitmap = Bitmap.createBitmap(hud.width, hud.height, Bitmap.Config.ARGB_8888)
            hud.draw(Canvas(bitmap))
            // The target directory must already exist, as it does during a Maven build.
            File("target/hud.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("HUD saved to target/hud.png")
        }
    }
}
