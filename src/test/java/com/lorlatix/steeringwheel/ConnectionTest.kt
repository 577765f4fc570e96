package com.lorlatix.steeringwheel

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PcTelemetryServer

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : DashboardWithServerTest() {

    private fun connected() = activity.text(R.id.connectionLabel) == "CONNECTED"

    private fun offline() = activity.text(R.id.connectionLabel) == "OFFLINE" &&
        activity.text(R.id.speedValueView) == "0" && activity.text(R.id.gearIndicatorView) == "N"

    @Test
    fun manualIpConnectsAndShowsTheConnectedState() {
        server = PcTelemetryServer(listOf("T:88:3:5000"))
        // connectManually returns what the address field held before the test typed over it, so
        // this checks the field's pre-filled address, not the one connected to.
        assertEquals("192.168.176.150", connectManually("127.0.0.1"))
        waitFor { connected() }
        assertEquals(0xFF4ADE80.toInt(), activity.textColor(R.id.connectionLabel))
        assertEquals("127.0.0.1", activity.text(R.id.ipAddressDisplay))
        assertEquals(R.drawable.cockpit_dot_green,
            shadowOf(activity.findViewById<android.view.View>(R.id.connectionDot).background).createdFromResId)
        // Moves the main looper's clock ten seconds ahead so the status bar's delayed refresh runs
        // and picks up the live ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("PING <5ms", activity.text(R.id.wifiStatusText))
        assertEquals(0xFF4ADE80.toInt(), activity.textColor(R.id.wifiStatusText))
    }

    @Test
    fun manualIpWithNoServerToastsAndReopensTheChooser() {
        connectManually("127.0.0.1")
        waitFor { ShadowToast.getTextOfLatestToast() == "Connection Failed" }
        assertChooserShowing()
    }

    @Test
    fun wifiDiscoveryFindsTheServerAndConnects() {
        server = PcTelemetryServer(listOf("T:88:3:5000"))
        chooseOption(0)
        waitFor { connected() }
        assertTrue(activity.text(R.id.ipAddressDisplay).matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")))
        waitFor { server!!.clients == 1 }
    }

    @Test
    fun wifiDiscoveryWithNoServerToastsAndReopensTheChooser() {
        chooseOption(0)
        // The toast only comes once discovery gives up, so the real-time wait is stretched past
        // the default five seconds.
        waitFor(8) { ShadowToast.getTextOfLatestToast() == "PC Server not found." }
        assertChooserShowing()
    }

    @Test
    fun usbDiscoveryBroadcastsOnTheUsbNetworkAndConnects() {
        server = PcTelemetryServer(listOf("T:88:3:5000"))
        chooseOption(1)
        waitFor { connected() }
        // usb0 is 10.42.0.2/24 in the tests' network namespace.
        assertEquals("10.42.0.2", activity.text(R.id.ipAddressDisplay))
    }

    @Test
    fun usbDiscoveryWithNoUsbInterfaceToastsAndReopensTheChooser() {
        // As with tethering off: usb0 of the tests' network namespace takes another name meanwhile.
        ip("link", "set", "usb0", "down"); ip("link", "set", "usb0", "name", "eth9")
        try {
            chooseOption(1)
            waitFor { ShadowToast.getTextOfLatestToast() == "USB Tethering unavailable." }
            assertChooserShowing()
        } finally {
            ip("link", "set", "eth9", "name", "usb0"); ip("link", "set", "usb0", "up")
            ip("route", "add", "default", "dev", "usb0")
        }
    }

    /**
     * Runs the ip command with its output passed through and fails the test unless it exits with
     * status 0.
     */
    private fun ip(vararg args: String) = check(ProcessBuilder("ip", *args).inheritIO().start().waitFor() == 0)

    @Test
    fun hudGoesOfflineWhenTheServerStops() {
        stream("T:88:3:5000")
        waitFor { activity.text(R.id.speedValueView) == "88" }
        // close() also shuts the dashboard's open socket from the server side.
        server!!.close()
        waitFor { offline() }
    }

    @Test
    fun hudGoesOfflineWhenNoLineComesForFiveSeconds() {
        stream()
        waitFor { connected() }
        val start = System.currentTimeMillis()
        waitFor(8) { offline() }
        // Timed from the moment the HUD showed CONNECTED, so going offline in under four seconds
        // would fail here.
        assertTrue(System.currentTimeMillis() - start > 4000)
        // The socket is closed too: the server sees the dashboard go and the status bar no link.
        waitFor { server!!.clients == 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("PING --", activity.text(R.id.wifiStatusText))
    }

    @Test
    fun destroyingTheActivityClosesTheSocket() {
        stream()
        waitFor { server!!.clients == 1 }
        // The server is never closed here, so the client count can only fall if the activity
        // itself closes its socket.
        controller.pause().stop().destroy()
        waitFor { server!!.clients == 0 }
    }
}
