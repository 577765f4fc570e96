/*
 * Stand-in for the telemetry server on the player's PC, which can't be had here. It answers the
 * dashboard's UDP discovery on port 12345 with its own address and streams the telemetry lines it
 * is given to every TCP client on port 12346, one line at a time with a short pause, from the top
 * again when they run out, until the client goes. Used by the tests and the start example.
 */
package stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PcTelemetryServer(private val lines: List<String>, private val pauseMs: Long = 100) : AutoCloseable {

    private val discovery = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(DISCOVERY_PORT)) }
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(TELEMETRY_PORT)) }
    private val clientSockets = CopyOnWriteArrayList<Socket>()

    /** How many dashboards are connected now. */
    val clients: Int get() = clientSockets.size

    init {
        thread(isDaemon = true) { answerDiscovery() }
        thread(isDaemon = true) { acceptClients() }
    }

    private fun answerDiscovery() {
        val buffer = ByteArray(1024)
        while (true) {
            val request = DatagramPacket(buffer, buffer.size)
            try { discovery.receive(request) } catch (e: IOException) { return }
            if (String(request.data, 0, request.length) != "DISCOVER_SERVER") continue
            // Our own address as the asker reaches it: the local end of a socket aimed back at it.
            val ownAddress = DatagramSocket().use { it.connect(request.socketAddress); it.localAddress.hostAddress }
            val reply = "$ownAddress:$TELEMETRY_PORT".toByteArray()
            discovery.send(DatagramPacket(reply, reply.size, request.socketAddress))
        }
    }

    private fun acceptClients() {
        while (true) {
            val client = try { server.accept() } catch (e: IOException) { return }
            clientSockets += client
            thread(isDaemon = true) { stream(client) }
        }
    }

    private fun stream(client: Socket) {
        try {
            if (lines.isEmpty()) {
                // Nothing to send: wait until the dashboard goes.
                client.getInputStream().read()
                return
            }
            val out = client.getOutputStream().bufferedWriter()
            while (true) {
                for (line in lines) {
                    out.write(line + "\n")
                    out.flush()
                    Thread.sleep(pauseMs)
                }
            }
        } catch (e: Exception) {
            // The dashboard went, or close() ended the stream.
        } finally {
            clientSockets -= client
            client.close()
        }
    }

    /** Stops answering and closes every socket, the clients' too. */
    override fun close() {
        discovery.close()
        server.close()
        clientSockets.forEach { it.close() }
    }

    companion object {
        const val DISCOVERY_PORT = 12345
        const val TELEMETRY_PORT = 12346
    }
}
