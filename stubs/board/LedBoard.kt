// Stand-in for the LED board (a Bluetooth LE device) under Robolectric's Bluetooth shadows: it answers the app's LE scan
// with its name and advertised service, accepts the GATT connection to its UART service, keeps every byte written to it
// and decodes the framed LED commands (API levels 2 and 3) into the LEDs it lights.
package com.galvira.auroraboard.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** A board named [name] ("<name>#<serial>@<API level>"); one that doesn't [answer] advertises but never takes a connection. */
class LedBoard(val name: String = "Galvira Board#GB0001@3", private val address: String = "C0:FF:EE:00:00:01", private val answer: Boolean = true) {
    private val device = ShadowBluetoothDevice.newInstance(address)
    /** Every byte the app wrote to the board, in order. */
    val written = mutableListOf<Byte>()
    /** The LEDs the last complete command lit: position to colour "RRGGBB". */
    var lit: Map<Int, String> = emptyMap()
        private set
    private var pending = mutableMapOf<Int, String>()
    private var gatt: BluetoothGatt? = null
    val isConnected get() = gatt?.let { shadowOf(it).isConnected } == true

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Reports the board to every LE scan now running, advertising its service as a board in range does. */
    fun advertise(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuid
        shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, -60, record) }
    }

    private fun accept(gatt: BluetoothGatt) {
        if (!answer) return
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        shadow.addDiscoverableService(BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(rx) })
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                receive(shadow.latestWrittenBytes)
                app.onCharacteristicWrite(g, c, status)
            }
        })
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    private val buffer = mutableListOf<Int>()

    private fun receive(bytes: ByteArray) {
        written.addAll(bytes.toList())
        buffer.addAll(bytes.map { it.toInt() and 0xFF })
        // Frames: SOH, body length, checksum (inverted byte sum of the body), STX, body, ETX. A bad frame is dropped.
        while (buffer.size >= 5 && buffer.size >= 5 + buffer[1]) {
            val n = buffer[1]
            val body = buffer.subList(4, 4 + n).toList()
            val good = buffer[0] == 1 && buffer[3] == 2 && buffer[4 + n] == 3 && buffer[2] == body.sum().inv() and 0xFF
            if (good) command(body) else { buffer.clear(); return }
            repeat(5 + n) { buffer.removeAt(0) }
        }
    }

    private fun command(body: List<Int>) {
        val c = body[0].toChar()
        if (c in "PNTR") pending = mutableMapOf()
        if (c in "PNMO") body.drop(1).chunked(2).forEach { (lo, b) ->
            pending[lo or ((b and 3) shl 8)] = rgb((b shr 6) and 3, 3, (b shr 4) and 3, 3, (b shr 2) and 3, 3)
        } else body.drop(1).chunked(3).forEach { (lo, hi, b) ->
            pending[lo or (hi shl 8)] = rgb((b shr 5) and 7, 7, (b shr 2) and 7, 7, b and 3, 3)
        }
        if (c in "POTS") lit = pending.toMap()
    }

    private fun rgb(r: Int, rm: Int, g: Int, gm: Int, b: Int, bm: Int) = "%02X%02X%02X".format(r * 255 / rm, g * 255 / gm, b * 255 / bm)

    companion object {
        val SERVICE: UUID = UUID.fromString("4488B571-7806-4DF6-BCFF-A2897E4953FF")
        val UART: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    }
}
