/*
 * Shows live car telemetry from a PC server and turns the gear readout against the phone's tilt.
 * onCreate binds the views, builds the RPM LEDs, shows the offline state, opens the connection
 * dialog and starts a status loop that ticks every 10 seconds. The dialog finds the server by UDP
 * broadcast (over Wi‑Fi or the USB tether subnet) or takes a typed address. establishConnection
 * then opens the TCP socket on an IO coroutine, and startTcpReceiver sends each line through a
 * parser into updateDashboard, which writes the views on the UI thread. The connect, receive and
 * close paths share socket and outputStream; a failed connect or discovery reopens the dialog,
 * while a dropped stream only closes the socket and shows offline.
 */
package com.lorlatix.steeringwheel

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlin.math.atan2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Serves as its own accelerometer listener; onResume registers it, and onPause and onDestroy
 * remove it.
 */
class DashboardActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    /**
     * Previous atan2 reading in degrees, always within ±180; onSensorChanged compares each new
     * reading with it to find the step across the ±180 wrap.
     */
    private var lastRawAngle = 0.0f
    /**
     * Unwrapped tilt angle that keeps adding steps, so it can go past ±180 after full turns.
     */
    private var continuousAngle = 0.0f
    /**
     * The first event seeds both angles instead of computing a step from 0, so the display does
     * not jump at the start.
     */
    private var isFirstReading = true

    /**
     * Share of the remaining gap closed on each sensor event: after 10 events toward a fixed
     * target, 1 − 0.82^10 ≈ 86% of the gap is covered.
     */
    private val HUD_ALPHA = 0.18f
    private var smoothedHudAngle = 0.0f

    private lateinit var mainView: View
    
    private lateinit var gearIndicatorView: TextView
    
    // Referencia al bloque central que queremos rotar
    private var centerGearBlock: View? = null
    
    // HUD centrado — campos de telemetría expandida
    private lateinit var speedValueView: TextView
    private var rpmContainer: View? = null
    // Panel de telemetría
    private lateinit var tvLapTime: TextView      // Vuelta actual
    private lateinit var tvBestLap: TextView      // Mejor vuelta
    private lateinit var tvFuel: TextView         // Combustible
    private lateinit var tvTyreFL: TextView       // Temp neumático FL
    private lateinit var tvTyreFR: TextView       // Temp neumático FR
    private lateinit var tvTyreRL: TextView       // Temp neumático RL
    private lateinit var tvTyreRR: TextView       // Temp neumático RR

    // Fila extra
    private lateinit var tvDelta: TextView
    private lateinit var tvBrakeBias: TextView
    private lateinit var tvWaterTemp: TextView
    private lateinit var tvTyrePressFL: TextView
    private lateinit var tvTyrePressFR: TextView
    private lateinit var tvTyrePressRL: TextView
    private lateinit var tvTyrePressRR: TextView
    private lateinit var tvTC: TextView
    private lateinit var tvABS: TextView
    private lateinit var tvPosition: TextView
    private lateinit var trackMapView: TrackMapView

    // Actualización periódica de hora, batería y estado de red
    private var statusUpdateJob: kotlinx.coroutines.Job? = null

    private val tcpServerPort = 12346
    /**
     * With an empty list, activeBarsCount in updateDashboard is 0 and both ffbBars loops do
     * nothing.
     */
    private var ffbBars: List<View> = emptyList() // Forzamos el array vacío para que no se pinte nada
    
    /**
     * Only the discovery broadcast uses this port; the TCP connect always uses tcpServerPort,
     * whatever port the reply names.
     */
    private val udpDiscoveryPort = 12345
    private lateinit var ipAddressDisplay: TextView
    private lateinit var connectionLabel: TextView
    private lateinit var connectionDot: View
    private lateinit var rpmIndicator: TextView
    /**
     * Built in initializeUIElements, one entry per colour; entry i lights when the RPM ratio
     * reaches rpmThresholds[i].
     */
    private lateinit var rpmDots: List<View>
    private lateinit var batteryStatusText: TextView
    private lateinit var timeStatusText: TextView
    private lateinit var wifiStatusText: TextView

    /**
     * Discovery replies and the manual dialog overwrite this, and establishConnection reads it
     * when it opens the socket.
     */
    private var serverAddress = "192.168.176.150"
    private var socket: Socket? = null

    /**
     * Created together with the socket, and flushed and cleared with it in closeConnection.
     */
    private var outputStream: DataOutputStream? = null
    /**
     * Stops showConnectionOptions from stacking dialogs when several failure paths call it;
     * cleared when an item is picked or the dialog is dismissed.
     */
    private var isDialogShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Views must be bound first, because setConnectionState below and the status loop write to
        // lateinit fields.
        initializeUIElements()
        setupSensors()

        // Runs on the main thread here, so runOnUiThread runs the block at once; rpmDots must
        // already exist for the LED reset.
        setConnectionState(false, null)
        showConnectionOptions()
        
        startStatusUpdates()
    }

    private fun startStatusUpdates() {
        // Runs on Main, so it can write views directly; onDestroy cancels it through
        // statusUpdateJob, and the cancel takes effect at the next delay.
        statusUpdateJob = kotlinx.coroutines.CoroutineScope(Dispatchers.Main).launch {
            val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            while (isActive) {
                // CAMBIAR HORA
                val now = java.util.Date()
                timeStatusText.text = sdf.format(now)

                // Leemos la batería real del sistema
                val batteryStatus: Intent? = applicationContext.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level: Int = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale: Int = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
                // Example: level 42 and scale 50 give 4200 / 50.0 = 84%. If either extra is
                // missing the result is −1, and the battery text keeps its last value.
                val batPct = if (level != -1 && scale != -1) (level * 100 / scale.toFloat()).toInt() else -1
                
                if (batPct != -1) {
                    batteryStatusText.text = "BAT $batPct%"
                    // At 15% or below the text turns red; above 15% it stays dim white.
                    if (batPct <= 15) {
                        batteryStatusText.setTextColor(0xFFFF6B6B.toInt()) // Rojo
                    } else {
                        batteryStatusText.setTextColor(0x55FFFFFF) // Blanco translúcido
                    }
                }

                // ESTADO DE RED (Usando el Socket TCP real)
                if (isConnected()) {
                    wifiStatusText.text = "PING <5ms"
                    wifiStatusText.setTextColor(0xFF4ADE80.toInt()) // Verde (green)
                } else {
                    wifiStatusText.text = "PING --"
                    wifiStatusText.setTextColor(0x55FFFFFF) // Blanco translúcido
                }

                delay(10000) // 10 segundos
            }
        }
    }

    private fun initializeUIElements() {
        gearIndicatorView = findViewById(R.id.gearIndicatorView)
        // Same id as gearIndicatorView, so the gear text is the view that onSensorChanged rotates.
        centerGearBlock = findViewById(R.id.gearIndicatorView)
        rpmContainer = findViewById(R.id.rpmContainer)
        speedValueView = findViewById(R.id.speedValueView)
        
        // Paneles
        tvLapTime = findViewById(R.id.tvLapTime)
        tvBestLap = findViewById(R.id.tvBestLap)
        tvFuel = findViewById(R.id.tvFuel)
        tvTyreFL = findViewById(R.id.tvTyreFL)
        tvTyreFR = findViewById(R.id.tvTyreFR)
        tvTyreRL = findViewById(R.id.tvTyreRL)
        tvTyreRR = findViewById(R.id.tvTyreRR)

        // Fila extra
        tvDelta = findViewById(R.id.tvDelta)
        tvBrakeBias = findViewById(R.id.tvBrakeBias)
        tvWaterTemp = findViewById(R.id.tvWaterTemp)
        tvTyrePressFL = findViewById(R.id.tvTyrePressFL)
        tvTyrePressFR = findViewById(R.id.tvTyrePressFR)
        tvTyrePressRL = findViewById(R.id.tvTyrePressRL)
        tvTyrePressRR = findViewById(R.id.tvTyrePressRR)

        // Fila 2 de asistencias (TC y ABS)
        tvTC = findViewById(R.id.tvTC)
        tvABS = findViewById(R.id.tvABS)
        // Posición
        tvPosition = findViewById(R.id.tvPosition)
        // Mapa de pista
        trackMapView = findViewById(R.id.trackMapView)

        ipAddressDisplay = findViewById(R.id.ipAddressDisplay)
        connectionLabel = findViewById(R.id.connectionLabel)
        connectionDot = findViewById(R.id.connectionDot)
        rpmIndicator = findViewById(R.id.rpmIndicator)

        batteryStatusText = findViewById(R.id.batteryStatusText)
        timeStatusText = findViewById(R.id.timeStatusText)
        wifiStatusText = findViewById(R.id.wifiStatusText)
        mainView = findViewById(R.id.mainView)

        // Construir LEDs de RPM en su contenedor
        val rpmLedsContainer = findViewById<android.widget.LinearLayout>(R.id.rpmLedsContainer)
        val tempRpmDots = mutableListOf<View>()
        // 15 entries, five per colour; this count sets how many LEDs exist, and each needs a
        // matching rpmThresholds entry before it can light.
        val rpmHexColors = listOf(
            0xFF00FF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FF00.toInt(),
            0xFFFF0000.toInt(), 0xFFFF0000.toInt(), 0xFFFF0000.toInt(), 0xFFFF0000.toInt(), 0xFFFF0000.toInt(),
            0xFF0000FF.toInt(), 0xFF0000FF.toInt(), 0xFF0000FF.toInt(), 0xFF0000FF.toInt(), 0xFF0000FF.toInt()
        )
        // If the container is missing, rpmDots ends up empty and every LED loop does nothing.
        rpmLedsContainer?.let { container ->
            container.removeAllViews()
            for (color in rpmHexColors) {
                val dot = View(this).apply {
                    // Width 0 with weight 1 splits the row evenly across the 15 dots; the margins
                    // are raw pixels.
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        setMargins(4, 0, 4, 0)
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 8f
                        setColor(color)
                    }
                    // 0.15 is the "off" alpha, the same value updateDashboard and
                    // setConnectionState use.
                    alpha = 0.15f
                }
                container.addView(dot)
                tempRpmDots.add(dot)
            }
        }
        rpmDots = tempRpmDots
    }

    // Necesario para que los neumáticos cambien de color separados
    private fun setTyreColor(textView: TextView, temp: Int) {
        // Boundaries: 59 gives blue, 60 and 105 give green, and 106 gives red.
        when {
            temp < 60  -> textView.setTextColor(0xFF7AA2F7.toInt())  // frío → azul
            temp <= 105 -> textView.setTextColor(0xFF9ECE6A.toInt()) // óptimo → verde
            else        -> textView.setTextColor(0xFFFF6B6B.toInt()) // caliente → rojo
        }
    }


    private fun setConnectionState(connected: Boolean, ip: String?) {
        // Posted to the UI thread so the IO coroutines can call it directly.
        runOnUiThread {
            // A true flag with a null ip still shows the offline state.
            if (connected && ip != null) {
                connectionLabel.text = getString(R.string.title_connected)
                connectionLabel.setTextColor(0xFF4ADE80.toInt())
                connectionDot.setBackgroundResource(R.drawable.cockpit_dot_green)
                ipAddressDisplay.text = ip
            } else {
                connectionLabel.text = getString(R.string.title_offline)
                connectionLabel.setTextColor(0xFFFF6B6B.toInt())
                connectionDot.background = null
                connectionDot.setBackgroundColor(0x66FF6B6B)
                ipAddressDisplay.text = "-.-.-.-"
                // Only speed, RPM, gear and the LEDs are reset; lap, tyre and other panels keep
                // their last values.
                speedValueView.text = "0"
                rpmIndicator.text = "0 RPM"
                gearIndicatorView.text = "N"

                // Reseteamos visualmente los LEDs apagándolos suavemente
                rpmDots.forEach { it.alpha = 0.15f }
                ffbBars.forEach { it.alpha = 0.2f } // Apagamos todos los cuadritos
            }
        }
    }

    private fun updatePedal(bar: View, percentage: Float) {
        val lp = bar.layoutParams
        // Example: a percentage of 0.5 with mainView 800 px tall gives a bar 400 px high; before
        // layout the height is 0, so the bar collapses.
        val maxHeight = mainView.height
        lp.height = (maxHeight * percentage).toInt()
        bar.layoutParams = lp
    }

    // Lector línea a línea con BufferedReader
    private fun startTcpReceiver() {
        // Runs until the socket closes, the peer ends the stream (readLine returns null), or a
        // read fails. The 5 s soTimeout means a gap of more than 5 s between lines also ends the
        // loop. Every exit goes through finally, which closes the socket and marks the dashboard
        // offline.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            try {
                // A return here still passes through the finally below, so a null socket also ends
                // in closeConnection and the offline state.
                val reader = socket?.getInputStream()?.bufferedReader(Charsets.UTF_8) ?: return@launch
                while (isConnected()) {
                    try {
                        val line = reader.readLine() ?: break
                        // "T:" lines use the colon format, "J:" lines are JSON after the
                        // two-character prefix, and bare "{" lines are JSON; any other line is
                        // skipped.
                        if (line.startsWith("T:")) parseLegacyTelemetry(line)
                        else if (line.startsWith("J:")) parseJsonTelemetry(line.substring(2))
                        else if (line.startsWith("{")) parseJsonTelemetry(line)
                    } catch (e: Exception) {
                        // Mostly read failures such as the socket timeout; JSON errors are caught
                        // inside parseJsonTelemetry and do not end the loop.
                        break
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("TcpReceiver", "Error", e)
            } finally { closeConnection(); setConnectionState(false, null) }
        }
    }

    // --- PARSERS DE DATOS ---
    private fun parseLegacyTelemetry(line: String) {
        // Example: "T:120:4:6500" splits into four parts and sends speed 120, gear 3 and rpm 6500.
        // A line with any non-integer field, or a different part count, is dropped without a
        // message.
        val p = line.split(":")
        if (p.size == 4) {
            val speed = p[1].toIntOrNull()
            val gear = p[2].toIntOrNull()
            val rpm = p[3].toIntOrNull()
            if (speed != null && gear != null && rpm != null) {
                val legacyJson = JSONObject().apply {
                    put("speed_kmh", speed)
                    put("gear", gear - 1)  // telemetría viene desplazada +1
                    put("rpm", rpm)
                }
                updateDashboard(legacyJson)
            }
        }
    }

    private fun parseJsonTelemetry(jsonStr: String) {
        // A malformed line is logged and dropped, so the connection continues.
        try { updateDashboard(JSONObject(jsonStr)) }
        catch (e: Exception) { android.util.Log.e("JSON", "Error parsing log", e) }


    }

    /**
     * Called on the IO thread. Scalars are read here and captured, and all view writes are posted
     * to the UI thread; each call gets its own JSONObject, so nothing is shared between updates.
     */
    private fun updateDashboard(json: JSONObject) {
        // Leer datos del JSON
        val speedKmh = json.optDouble("speed_kmh", json.optDouble("speed", 0.0)).toInt()
        val rpm = json.optInt("rpm", 0)
        // A missing gear defaults to 1 and displays "1", not "N".
        val gear = json.optInt("gear", 1)
        // Soporte universal de RPM Máximo
        val maxRpm = json.optInt("max_rpm", json.optInt("maxRpm", 9000))

        val ffb = json.optDouble("ffb", 0.0)

        // Soporte de nombres alternativos ("gas" o "throttle")
        val gas = json.optDouble("gas", 0.0)
        val brake = json.optDouble("brake", 0.0)
        // "gas" wins whenever the key is present, even if "throttle" is also sent.
        val throttle = if (json.has("gas")) gas else json.optDouble("throttle", 0.0)

        // Cálculo de pulso de RPM para los LEDs
        val rpmRatio = if (maxRpm > 0) rpm.toFloat() / maxRpm else 0f

        // Umbrales escalonados según el patrón de colores (Verde < Rojo < Azul)
        // Layout: [G,G,G,G,G,  R,R,R,R,R,  B,B,B,B,B]
        val rpmThresholds = floatArrayOf(0.60f, 0.63f, 0.66f, 0.69f, 0.72f, 0.75f, 0.77f, 0.79f, 0.81f, 0.83f, 0.85f, 0.88f, 0.92f, 0.96f, 0.98f)

        runOnUiThread {
            // HUD principal
            speedValueView.text = speedKmh.toString()

            // Panel izquierdo
            val fuel = json.optDouble("fuel", 0.0)
            // String.format uses the default locale, so the decimal separator can be a comma.
            tvFuel.text = "%.1f L".format(fuel)

            // Paneles de tiempos (Soporte ambos nombres de variables en JSON)
            val curLap = json.optInt("currentLapMs", json.optInt("current_lap_ms", 0))
            val bestLap = json.optInt("bestLapMs", json.optInt("best_lap_ms", 0))
            tvLapTime.text = "LAP ${formatMs(curLap)}"
            tvBestLap.text = "BEST ${formatMs(bestLap)}"

            // Neumáticos
            val tFl = json.optDouble("tyreTempFl", -1.0).toInt()
            if (tFl != -1) {
                tvTyreFL.text = tFl.toString()
                tvTyreFR.text = json.optDouble("tyreTempFr", 0.0).toInt().toString()
                tvTyreRL.text = json.optDouble("tyreTempRl", 0.0).toInt().toString()
                tvTyreRR.text = json.optDouble("tyreTempRr", 0.0).toInt().toString()
                setTyreColor(tvTyreFL, tFl)
                setTyreColor(tvTyreFR, json.optDouble("tyreTempFr", 0.0).toInt())
                setTyreColor(tvTyreRL, json.optDouble("tyreTempRl", 0.0).toInt())
                setTyreColor(tvTyreRR, json.optDouble("tyreTempRr", 0.0).toInt())
            } else {
                // Soporte Array: tyre_core_temperature o tyreTemp
                val temps = json.optJSONArray("tyre_core_temperature") ?: json.optJSONArray("tyreTemp")
                // Arrays with fewer than four entries leave the previous tyre values on screen.
                if (temps != null && temps.length() >= 4) {
                    tvTyreFL.text = temps.optInt(0).toString()
                    tvTyreFR.text = temps.optInt(1).toString()
                    tvTyreRL.text = temps.optInt(2).toString()
                    tvTyreRR.text = temps.optInt(3).toString()
                    setTyreColor(tvTyreFL, temps.optInt(0))
                    setTyreColor(tvTyreFR, temps.optInt(1))
                    setTyreColor(tvTyreRL, temps.optInt(2))
                    setTyreColor(tvTyreRR, temps.optInt(3))
                }
            }

            // Lógica de DRS universal (valor numérico "drs" o booleano drsEnabled/drs_enabled)
            val drsVal = json.optDouble("drs", 0.0)
            val drsEnabled = json.optBoolean("drsEnabled", json.optBoolean("drs_enabled", false))
            // DRS counts as active when the number is at least 0.5 or either boolean key is true.
            val isDrsActive = (drsVal >= 0.5) || drsEnabled

            // Asistencias y temperatura (Soporte para diferentes estructuras JSON)
            val tcVal = Math.round(json.optDouble("tc", 0.0)).toInt()
            val absVal = Math.round(json.optDouble("abs", 0.0)).toInt()
            val waterTemp = json.optDouble("engineTemp", json.optDouble("water_temp", 0.0))
            val rawBias = json.optDouble("brakeBias", json.optDouble("brake_bias", 0.0))
            // Values in (0, 1] are read as fractions: 0.56 becomes 56.0 and shows as "56.0 %". A
            // value of 56 stays 56, and 0 stays 0.
            val brakeBiasPercent = if (rawBias > 0.0 && rawBias <= 1.0) rawBias * 100.0 else rawBias

            // Looked up on every update instead of cached in a field.
            val tvDRS = findViewById<TextView>(R.id.tvDRS)
            if (isDrsActive) {
                tvDRS.text = "ON"
                tvDRS.setTextColor(0xFF00FF00.toInt())
                tvDRS.setBackgroundColor(0x00000000)
            } else {
                tvDRS.text = "OFF"
                tvDRS.setTextColor(0xFF888888.toInt())
                tvDRS.setBackgroundColor(0x00000000)
            }

            tvTC.text = "${tcVal}"
            tvABS.text = "${absVal}"
            tvWaterTemp.text = "%.0f°".format(waterTemp)
            tvBrakeBias.text = "%.1f %%".format(brakeBiasPercent)

            // Presión de neumáticos (valores individuales o array)
            if (json.has("tyrePressureFl")) {
                tvTyrePressFL.text = "%.1f".format(json.optDouble("tyrePressureFl", 0.0))
                tvTyrePressFR.text = "%.1f".format(json.optDouble("tyrePressureFr", 0.0))
                tvTyrePressRL.text = "%.1f".format(json.optDouble("tyrePressureRl", 0.0))
                tvTyrePressRR.text = "%.1f".format(json.optDouble("tyrePressureRr", 0.0))
            } else {
                val pressArr = json.optJSONArray("tyre_pressures")
                if (pressArr != null && pressArr.length() >= 4) {
                    tvTyrePressFL.text = "%.1f".format(pressArr.optDouble(0))
                    tvTyrePressFR.text = "%.1f".format(pressArr.optDouble(1))
                    tvTyrePressRL.text = "%.1f".format(pressArr.optDouble(2))
                    tvTyrePressRR.text = "%.1f".format(pressArr.optDouble(3))
                }
            }

            // Posición
            val position = json.optInt("position", 0)
            val numCars = json.optInt("numCars", json.optInt("num_cars", 0))
            // A missing or 0 position keeps the previous text; a car count of 0 shows as "--", for
            // example "POS 3 / --".
            if (position > 0) {
                tvPosition.text = "POS $position / ${if (numCars > 0) numCars else "--"}"
            }
            // Mapa de pista — actualizar posición del coche
            val carX = json.optDouble("carCoordX", 0.0).toFloat()
            val carZ = json.optDouble("carCoordZ", 0.0).toFloat()
            // Both coordinates at 0 count as "no data", so a car exactly at the origin is not
            // plotted.
            if (carX != 0f || carZ != 0f) {
                trackMapView.updatePosition(carX, carZ)
            }

            // RPM
            rpmIndicator.text = "$rpm RPM"

            // Cambio
            gearIndicatorView.text = when {
                // Any value of −1 or below shows R. With legacy input, a sent gear of 0 becomes −1
                // (R) and a sent 1 becomes 0 (N).
                gear <= -1 -> "R"
                gear == 0 -> "N"
                else -> gear.toString()
            }

            // PINTAR LEDs DE RPM (Uno por uno según la potencia)
            rpmDots.forEachIndexed { index, view ->
                var isLit = false
                // Chequeo de límites del array de umbrales
                if (index < rpmThresholds.size) {
                    // LEDs past the end of the threshold array stay off.
                    isLit = rpmRatio >= rpmThresholds[index]
                }
                view.alpha = if (isLit) 1.0f else 0.15f
            }

            // Escala de FFB adaptable
            val activeBarsCount = (Math.abs(ffb) * ffbBars.size).toInt().coerceIn(0, ffbBars.size)
            ffbBars.forEachIndexed { index, view -> view.alpha = if (index < activeBarsCount) 1.0f else 0.2f }
        }
    }
    private fun formatMs(ms: Int): String {
        if (ms <= 0) return "--:--.---"
        // Example: 83456 ms gives m = 1, s = 23, mil = 456, shown as "01:23.456"; past 99 minutes
        // the minutes field widens.
        val m = ms / 60000
        val s = (ms % 60000) / 1000
        val mil = ms % 1000
        return "%02d:%02d.%03d".format(m, s, mil)
    }

    @Synchronized
    private fun establishConnection() {
        // Returns at once while a live socket exists; otherwise the connect runs on an IO
        // coroutine, because the Socket constructor blocks.
        if (isConnected()) return

        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            try {
                // Drops any leftover socket before replacing it, so the receiver of an old socket
                // cannot keep a stale reference through the fields.
                closeConnection()
                val newSocket = Socket(serverAddress, tcpServerPort)
                newSocket.tcpNoDelay = true
                newSocket.keepAlive = true
                newSocket.soTimeout = 5000
                socket = newSocket

                outputStream = DataOutputStream(socket?.getOutputStream())
                // Marked connected before the receiver starts; from then on only the receiver's
                // exit marks the dashboard offline.
                setConnectionState(true, serverAddress)
                startTcpReceiver() // Iniciamos la escucha de datos

            } catch (e: IOException) {
                setConnectionState(false, null)
                handleConnectionError(e)
            }
        }
    }

    private fun handleConnectionError(exception: IOException) {
        runOnUiThread {
            // Posted to the UI thread, since the caller runs on IO; it then reopens the connection
            // dialog.
            Toast.makeText(this, "Connection Failed", Toast.LENGTH_LONG).show()
            showConnectionOptions()
        }
    }

    private fun closeConnection() {
        // Errors from flush or close are swallowed; the finally always nulls both fields, so
        // isConnected reads false afterwards and a second call does nothing.
        try {
            outputStream?.flush()
            socket?.close()
        } catch (ignored: Exception) {
        } finally {
            socket = null
            outputStream = null
        }
    }

    /**
     * isConnected stays true after close on a java.net.Socket, so the isClosed check is what makes
     * this false after closeConnection.
     */
    private fun isConnected(): Boolean = socket != null && socket?.isConnected == true && socket?.isClosed == false

    /**
     * Sends one broadcast and waits 5 s for one reply. The text before the first ':' becomes the
     * server host ("pc-name:12346" gives "pc-name"), and a reply without ':' is used whole.
     */
    private fun discoverServerViaUDP() {
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            try {
                val udpSocket = java.net.DatagramSocket()
                udpSocket.broadcast = true // Lo dejamos activo por si hay Hotspot
                val sendData = "DISCOVER_SERVER".toByteArray()

                // Intentar como si fuera WiFi normal
                val sendPacket = java.net.DatagramPacket(sendData, sendData.size, java.net.InetAddress.getByName("255.255.255.255"), udpDiscoveryPort)
                udpSocket.send(sendPacket)

                val receiveData = ByteArray(1024)
                val receivePacket = java.net.DatagramPacket(receiveData, receiveData.size)
                udpSocket.soTimeout = 5000

                try {
                    udpSocket.receive(receivePacket)
                    serverAddress = String(receivePacket.data, 0, receivePacket.length).split(":")[0]
                    udpSocket.close()
                    // Called from this IO coroutine; establishConnection starts its own coroutine
                    // for the connect.
                    establishConnection()
                } catch (e: Exception) {
                    udpSocket.close()
                    // Any receive failure, timeout included, closes the UDP socket and returns the
                    // user to the dialog.
                    runOnUiThread { Toast.makeText(this@DashboardActivity, "PC Server not found.", Toast.LENGTH_SHORT).show(); showConnectionOptions() }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this@DashboardActivity, "Network error.", Toast.LENGTH_SHORT).show(); showConnectionOptions() }
            }
        }
    }
    
    /**
     * Same exchange as discoverServerViaUDP, but it broadcasts only on the USB tether subnet and
     * waits 3 s instead of 5 s.
     */
    private fun discoverServerViaUsbTethering() {
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. Encontrar la IP que Android le asignó al cable USB
                val usbIp = getUsbTetheringIp()
                
                if (usbIp != null) {
                    // 2. Preparar el broadcast de descubrimiento
                    val udpSocket = java.net.DatagramSocket()
                    udpSocket.broadcast = true
                    val sendData = "DISCOVER_SERVER".toByteArray()
                    
                    // Dirección de broadcast de la subred /24 de la IP USB
                    val broadcastIp = java.net.InetAddress.getByName("${usbIp.substringBeforeLast('.')}.255")
                    
                    val sendPacket = java.net.DatagramPacket(sendData, sendData.size, broadcastIp, udpDiscoveryPort)
                    udpSocket.send(sendPacket)

                    val receiveData = ByteArray(1024)
                    val receivePacket = java.net.DatagramPacket(receiveData, receiveData.size)
                    udpSocket.soTimeout = 3000 // 3 segundos de Timeout
                    
                    try {
                        udpSocket.receive(receivePacket)
                        serverAddress = String(receivePacket.data, 0, receivePacket.length).split(":")[0]
                        
                        udpSocket.close()
                        
                        // 3. ¡Conectar vía USB Tethering!
                        establishConnection()
                    } catch (e: Exception) {
                        udpSocket.close()
                        runOnUiThread { Toast.makeText(this@DashboardActivity, "PC Server not found via USB.", Toast.LENGTH_SHORT).show(); showConnectionOptions() }
                    }
                } else {
                    // withContext(Main) and runOnUiThread both bring the toast and dialog onto the
                    // UI thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@DashboardActivity, "USB Tethering unavailable.", Toast.LENGTH_SHORT).show()
                        showConnectionOptions()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this@DashboardActivity, "USB Network error.", Toast.LENGTH_SHORT).show(); showConnectionOptions() }
            }
        }
    }
    
    private fun getUsbTetheringIp(): String? {
        return try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            val interfacesList = java.util.Collections.list(interfaces)
            // Primera interfaz cuyo nombre indica USB Tethering (rndis/usb)
            val usbInterface = interfacesList.firstOrNull { it.name.contains("rndis") || it.name.contains("usb") }
            // Takes the first non-loopback IPv4 address on that interface; an interface with only
            // IPv6 also yields null, and so does any exception.
            usbInterface?.inetAddresses?.let { java.util.Collections.list(it) }
                ?.firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    private fun showManualIpInputDialog() {
        val input = EditText(this).apply {
            // Phone input gives a numeric keypad. The current address is prefilled; the text is
            // not checked, so a bad value fails in the Socket call and goes through
            // handleConnectionError.
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            setText(serverAddress)
        }

        MaterialAlertDialogBuilder(this, R.style.GeneonDialogTheme)
            .setTitle("Enter PC IP Address")
            .setView(input)
            .setPositiveButton("Connect") { _, _ ->
                serverAddress = input.text.toString()
                establishConnection()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showConnectionOptions() {
        // Must run on the UI thread; IO callers reach it through runOnUiThread or
        // withContext(Main).
        if (isDialogShowing) return
        val options = arrayOf("WiFi (Auto-detect)", "USB Tethering (Auto-detect)", "Manual IP Address")

        val dialog = MaterialAlertDialogBuilder(this, R.style.GeneonDialogTheme)
            .setTitle("Connect Dashboard")
            .setAdapter(ArrayAdapter(this, R.layout.dialog_list_item, options)) { _, which ->
                isDialogShowing = false
                // Index order matches the options array: 0 is Wi‑Fi broadcast, 1 is USB tether
                // broadcast, 2 is manual entry.
                when (which) {
                    0 -> { Toast.makeText(this, "Searching via WiFi…", Toast.LENGTH_SHORT).show(); discoverServerViaUDP() }
                    1 -> { Toast.makeText(this, "Searching via USB…", Toast.LENGTH_SHORT).show(); discoverServerViaUsbTethering() }
                    2 -> showManualIpInputDialog()
                }
            }
            .setOnDismissListener { isDialogShowing = false }
            .create()

        dialog.show()
        isDialogShowing = true
    }

    override fun onDestroy() {
        // Stops sensor callbacks before the views go away, then cancels the status loop and closes
        // the socket.
        sensorManager.unregisterListener(this)
        super.onDestroy()
        statusUpdateJob?.cancel()
        closeConnection()
    }

    private fun setupSensors() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // May be null on devices without an accelerometer; then onResume registers nothing and the
        // rotation never changes.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    override fun onResume() {
        super.onResume()
        accelerometer?.also { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // The type check lets the listener ignore events from any other sensor.
        if (event == null || event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // Angle of the gravity vector in the screen plane, taken from x and y, in degrees within
        // ±180.
        val rawAngleDegrees = Math.toDegrees(atan2(y.toDouble(), x.toDouble())).toFloat()
        if (isFirstReading) {
            lastRawAngle = rawAngleDegrees
            continuousAngle = rawAngleDegrees
            isFirstReading = false
        } else {
            var delta = rawAngleDegrees - lastRawAngle
            // Unwraps the step: a move from 170 to −175 gives −345, corrected to +15, so
            // continuousAngle goes to 185 instead of jumping back 345 degrees.
            if (delta > 180f) delta -= 360f else if (delta < -180f) delta += 360f
            continuousAngle += delta
            lastRawAngle = rawAngleDegrees
        }

        // Negated so the view turns against the device tilt.
        val targetHudAngle = -continuousAngle
        // Exponential smoothing: starting from 0 with a target of 30, the first event gives 5.4,
        // the second 9.8.
        smoothedHudAngle += (targetHudAngle - smoothedHudAngle) * HUD_ALPHA
        
        // Rotamos únicamente los números (el bloque central) en el sentido correcto
        centerGearBlock?.rotation = smoothedHudAngle
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged drives the rotation.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
